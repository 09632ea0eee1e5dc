/*
 * Drives ContentActivity for the first shanshui poem: showing it, stepping font sizes, toggling
 * the favourite star, recording with keep, overwrite, append or cancel choices, surviving recorder
 * failures, and playing back. Recording is simulated by writing bytes to the recorder's output
 * path between touch-down and touch-up on the record button. A shadow recorder whose static flag
 * makes prepare, start and stop throw exercises the error paths, and the flag is reset after every
 * test.
 */
package org.vv.classify;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaRecorder;
import android.os.Looper;
import android.view.MotionEvent;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.vv.business.DataLoader;
import org.vv.business.MD5Utils;
import org.vv.business.SDCardHelper;
import org.vv.vo.Poem;

@RunWith(RobolectricTestRunner.class)
public class ContentActivityTest {
	/**
	 * The first shanshui poem is 山居秋暝 by 王维.
	 */
	final Poem poem = new DataLoader().getList("shanshui.xml").get(0);

	ContentActivity open() {
		// The poem travels as the Serializable extra "poem".
		return Robolectric.buildActivity(ContentActivity.class, new Intent().putExtra("poem", poem)).setup().get();
	}

	static String text(ContentActivity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	static int imageRes(ContentActivity a, int id) {
		// Icons are compared by the resource id their drawable was created from.
		return shadowOf(((ImageView) a.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	@Test
	public void showsThePoem() {
		ContentActivity a = open();
		assertEquals("山居秋暝", text(a, R.id.tv_title));
		assertEquals("作者：王维", text(a, R.id.tv_author));
		assertEquals(poem.getDesc(), text(a, R.id.tv_desc));
	}

	@Test
	public void fontSizeStepsWithinBoundsAndIsKept() {
		ContentActivity a = open();
		SharedPreferences config = a.getSharedPreferences("config", 0);
		// Sizes are kept in the "config" preferences; one step on the enlarge button sets the
		// title size to 18.5.
		a.findViewById(R.id.iv_font_big).performClick();
		assertEquals(18.5f, config.getFloat("title_size", 0), 0);
		// Twenty more steps stop at the caps of title 24, author 22 and text 22, and twenty steps
		// down stop at 16, 14 and 14.
		for (int i = 0; i < 20; i++)
			a.findViewById(R.id.iv_font_big).performClick();
		assertEquals(24f, config.getFloat("title_size", 0), 0);
		assertEquals(22f, config.getFloat("author_size", 0), 0);
		assertEquals(22f, config.getFloat("desc_size", 0), 0);
		ContentActivity next = open();
		float sp = next.getResources().getDisplayMetrics().scaledDensity;
		// getTextSize is in pixels, so the stored sp value is scaled: 24 sp times scaledDensity.
		assertEquals(24f * sp, ((TextView) next.findViewById(R.id.tv_title)).getTextSize(), 0.01);
		for (int i = 0; i < 20; i++)
			next.findViewById(R.id.iv_font_small).performClick();
		assertEquals(16f, config.getFloat("title_size", 0), 0);
		assertEquals(14f, config.getFloat("author_size", 0), 0);
		assertEquals(14f * sp, ((TextView) next.findViewById(R.id.tv_desc)).getTextSize(), 0.01);
	}

	@Test
	public void starAddsAndRemovesTheFavourite() {
		ContentActivity a = open();
		// Favourites are kept in favorite.xml under the app's files folder.
		File favorite = new File(a.getFilesDir(), "favorite.xml");
		assertEquals(R.drawable.ic_menu_star, imageRes(a, R.id.iv_favorite));
		a.findViewById(R.id.iv_favorite).performClick();
		assertTrue(new DataLoader().isExist(favorite, poem));
		assertEquals(R.drawable.ic_menu_star_on, imageRes(a, R.id.iv_favorite));
		// A second activity reads the star state back from the file, and tapping it then removes
		// the favourite.
		ContentActivity again = open();
		assertEquals(R.drawable.ic_menu_star_on, imageRes(again, R.id.iv_favorite));
		again.findViewById(R.id.iv_favorite).performClick();
		assertFalse(new DataLoader().isExist(favorite, poem));
		assertEquals(R.drawable.ic_menu_star, imageRes(again, R.id.iv_favorite));
	}

	static void touch(ContentActivity a, int action) {
		// The events go straight to the record button at coordinates 0,0.
		a.btnRecord.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 0, 0, 0));
	}

	/** Holds the record button while the microphone "hears" take, for at least holdMillis. */
	static void record(ContentActivity a, byte[] take, long holdMillis) throws Exception {
		touch(a, MotionEvent.ACTION_DOWN);
		assertTrue(a.voiceDialog.isShowing());
		// The bytes written to the recorder's output path become the take the activity handles on
		// release.
		Files.write(new File(shadowOf(a.mediaRecorder).getOutputPath()).toPath(), take);
		// A hold of 0 ms is too short to keep, while 2100 ms is long enough.
		Thread.sleep(holdMillis);
		touch(a, MotionEvent.ACTION_UP);
		assertFalse(a.voiceDialog.isShowing());
	}

	/**
	 * Presses a button of the latest prompt and idles the looper so its handler finishes.
	 */
	static void answer(int button) {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		dialog.getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void recordsKeepsOverwritesAppendsOrCancels() throws Exception {
		ContentActivity a = open();
		File recording = new File(SDCardHelper.getCacheDir(a.getPackageName())
				+ MD5Utils.toMd5(poem.getAuthor() + poem.getTitle()) + ".amr");
		byte[] first = "#!AMR\nfirst".getBytes();
		// A take that is too short shows a toast and creates no file.
		record(a, first, 0);
		assertEquals("录音时间过短", ShadowToast.getTextOfLatestToast());
		assertFalse(recording.exists());

		// With no earlier file, a long enough take is kept byte for byte.
		record(a, first, 2100);
		assertArrayEquals(first, Files.readAllBytes(recording.toPath()));

		// Once a recording exists, a new take brings up a prompt; the negative button keeps the
		// old file unchanged.
		record(a, "#!AMR\nsecond".getBytes(), 2100);
		answer(AlertDialog.BUTTON_NEGATIVE);
		assertArrayEquals(first, Files.readAllBytes(recording.toPath()));

		record(a, "#!AMR\nsecond".getBytes(), 2100);
		// The neutral button appends the new take without its header, giving "#!AMR\nfirstsecond".
		answer(AlertDialog.BUTTON_NEUTRAL);
		assertArrayEquals("#!AMR\nfirstsecond".getBytes(), Files.readAllBytes(recording.toPath()));

		record(a, "#!AMR\nthird".getBytes(), 2100);
		// The positive button replaces the file with the new take.
		answer(AlertDialog.BUTTON_POSITIVE);
		assertArrayEquals("#!AMR\nthird".getBytes(), Files.readAllBytes(recording.toPath()));
	}

	/** A recorder that, while broken, fails as a device's does without a usable microphone. */
	@Implements(MediaRecorder.class)
	public static class BrokenRecorder extends ShadowMediaRecorder {
		static boolean broken;

		@Implementation
		protected void prepare() {
			if (broken)
				throw new IllegalStateException("prepare failed");
			super.prepare();
		}

		@Implementation
		protected void start() {
			if (broken)
				throw new IllegalStateException("not prepared");
			super.start();
		}

		@Implementation
		protected void stop() {
			if (broken)
				throw new IllegalStateException("in error state");
			super.stop();
		}
	}

	@After
	public void mendRecorder() {
		BrokenRecorder.broken = false;
	}

	@Test
	@Config(shadows = BrokenRecorder.class)
	public void recorderFailuresLeaveTheScreenWorking() throws Exception {
		ContentActivity a = open();
		// With prepare and start failing, touch-down leaves isRecording false, and touch-up still
		// leaves the play button enabled.
		BrokenRecorder.broken = true;
		touch(a, MotionEvent.ACTION_DOWN);
		assertFalse(a.isRecording);
		touch(a, MotionEvent.ACTION_UP);
		assertTrue(a.ibPlay.isEnabled());

		BrokenRecorder.broken = false;
		touch(a, MotionEvent.ACTION_DOWN);
		assertTrue(a.isRecording);
		BrokenRecorder.broken = true;
		MediaRecorder recorder = a.mediaRecorder;
		// An error reported during recording shows a toast and re-enables the play button.
		shadowOf(recorder).getErrorListener().onError(recorder, MediaRecorder.MEDIA_RECORDER_ERROR_UNKNOWN, 0);
		assertEquals("录音发生错误", ShadowToast.getTextOfLatestToast());
		assertTrue(a.ibPlay.isEnabled());
		touch(a, MotionEvent.ACTION_UP);

		BrokenRecorder.broken = false;
		byte[] take = "#!AMR\ntake".getBytes();
		// Once the recorder works again, a normal take is saved to recordFile.
		record(a, take, 2100);
		assertArrayEquals(take, Files.readAllBytes(a.recordFile.toPath()));
	}

	@Test
	public void playsTheRecordingAndStopsOnSecondTap() throws Exception {
		ContentActivity a = open();
		a.findViewById(R.id.ib_play).performClick();
		assertEquals("录音文件不存在", ShadowToast.getTextOfLatestToast());
		Files.write(a.recordFile.toPath(), "#!AMR\n".getBytes());
		// The shadow player needs media info for this path, here a 5000 ms duration, before it
		// will play.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(a.recordFile.getAbsolutePath()),
				new ShadowMediaPlayer.MediaInfo(5000, 0));
		a.findViewById(R.id.ib_play).performClick();
		assertTrue(a.mediaPlayer.isPlaying());
		assertEquals(R.drawable.ic_media_stop, imageRes(a, R.id.ib_play));
		// A second tap stops playback and swaps the icon back from stop to play.
		a.findViewById(R.id.ib_play).performClick();
		assertFalse(a.mediaPlayer.isPlaying());
		assertEquals(R.drawable.ic_media_play, imageRes(a, R.id.ib_play));
	}
}
