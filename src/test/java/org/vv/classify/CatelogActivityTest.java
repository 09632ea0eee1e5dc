/*
 * Drives CatelogActivity under Robolectric: listing one category's poems, filtering by author,
 * searching titles or text, traditional display, and the long-press menu for playing, deleting or
 * exporting a poem's recording. Helpers open the screen with the same extras MainActivity sends,
 * find the recording file for a row, and answer dialogs. Recording files use the cache folder plus
 * the MD5 of author and title, the same naming ContentActivityTest relies on.
 */
package org.vv.classify;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.View;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import android.app.AlertDialog;
import android.widget.EditText;
import android.widget.RadioButton;

import java.io.File;
import java.nio.file.Files;
import java.util.Map.Entry;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.vv.business.MD5Utils;
import org.vv.business.SDCardHelper;
import org.vv.business.SaveDialog;
import org.vv.vo.Poem;

@RunWith(RobolectricTestRunner.class)
public class CatelogActivityTest {
	ActivityController<CatelogActivity> controller;
	CatelogActivity activity;
	ListView lv;

	ListAdapter open(String fileName, String name) throws Exception {
		Intent intent = new Intent().putExtra("fileName", fileName).putExtra("name", name);
		// setup() takes the activity through create, start and resume, so the list is filled
		// before any assertion runs.
		controller = Robolectric.buildActivity(CatelogActivity.class, intent).setup();
		activity = controller.get();
		lv = (ListView) activity.findViewById(R.id.lv_catelog);
		return Ui.newAdapter(lv, null);
	}

	/**
	 * Adapter items are Poem objects, so rows can be read back without going through their views.
	 */
	static String title(ListAdapter adapter, int i) {
		return ((Poem) adapter.getItem(i)).getTitle();
	}

	@Test
	public void listsEveryPoemOfTheFileAndCloses() throws Exception {
		ListAdapter adapter = open("shanshui.xml", "山水");
		assertEquals("山水", ((TextView) activity.findViewById(R.id.tv_app_title)).getText().toString());
		// The shanshui file holds seven poems.
		assertEquals(7, adapter.getCount());
		android.view.View row = adapter.getView(0, null, lv);
		// Row titles are wrapped in book-title marks followed by a space, and the author appears
		// in a separate view.
		assertEquals("《山居秋暝》 ", ((TextView) row.findViewById(R.id.tv_title)).getText().toString());
		assertEquals("王维", ((TextView) row.findViewById(R.id.tv_auth)).getText().toString());
		assertNotNull(activity.findViewById(R.id.ll_parent).getBackground());
		// The back button and the hardware back key below both finish the screen.
		activity.findViewById(R.id.btn_back).performClick();
		assertTrue(activity.isFinishing());

		open("sixiang.xml", "思乡");
		activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(activity.isFinishing());
	}

	@Test
	public void filtersByAuthorMostFirstAndRestoresAll() throws Exception {
		ListAdapter all = open("shanshui.xml", "山水");
		// The author button opens a dialog listing each author with a poem count, the most
		// prolific first.
		activity.findViewById(R.id.btn_author).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		ListView authors = (ListView) dialog.findViewById(R.id.lv);
		@SuppressWarnings("unchecked")
		Entry<String, Integer> first = (Entry<String, Integer>) authors.getAdapter().getItem(0);
		assertEquals("王维", first.getKey());
		assertEquals(4, authors.getAdapter().getCount());
		// The count is shown in parentheses, here 3 for the first author.
		assertEquals("(3)", ((TextView) authors.getAdapter().getView(0, null, authors)
				.findViewById(R.id.tv_count)).getText().toString());
		// Picking an author replaces the list with that author's three poems, and the all button
		// brings back all seven.
		shadowOf(authors).performItemClick(0);
		ListAdapter byAuthor = Ui.newAdapter(lv, all);
		assertEquals(3, byAuthor.getCount());
		for (int i = 0; i < 3; i++)
			assertEquals("王维", ((Poem) byAuthor.getItem(i)).getAuthor());
		activity.findViewById(R.id.btn_all).performClick();
		assertEquals(7, Ui.newAdapter(lv, byAuthor).getCount());
	}

	/**
	 * Opens the search dialog and fills in the keyword, leaving the choice of mode and the tap on
	 * search to the caller.
	 */
	AlertDialog search(String word) {
		activity.findViewById(R.id.btn_search).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) dialog.findViewById(R.id.et_word)).setText(word);
		return dialog;
	}

	@Test
	public void searchesTitlesOrTextAndEmptyKeywordKeepsTheList() throws Exception {
		ListAdapter all = open("shanshui.xml", "山水");
		AlertDialog dialog = search("山");
		// Title search is the mode selected by default.
		assertTrue(((RadioButton) dialog.findViewById(R.id.radio0)).isChecked());
		dialog.findViewById(R.id.btn_search).performClick();
		ListAdapter byTitle = Ui.newAdapter(lv, all);
		// The keyword "山" matches three titles, the second being 望庐山瀑布.
		assertEquals(3, byTitle.getCount());
		assertEquals("望庐山瀑布", title(byTitle, 1));

		dialog = search("明月");
		((RadioButton) dialog.findViewById(R.id.radio1)).setChecked(true);
		dialog.findViewById(R.id.btn_search).performClick();
		ListAdapter byText = Ui.newAdapter(lv, byTitle);
		assertEquals(2, byText.getCount());
		assertEquals("竹里馆", title(byText, 1));

		// An empty keyword closes the dialog without changing the list.
		dialog = search("");
		dialog.findViewById(R.id.btn_search).performClick();
		assertTrue(!dialog.isShowing());
		// The pause and the looper idle let any posted work run, so assertSame then proves that no
		// new adapter was set.
		Thread.sleep(200);
		shadowOf(Looper.getMainLooper()).idle();
		assertSame(byText, lv.getAdapter());
	}

	@Test
	@Config(qualifiers = "zh-rTW")
	public void traditionalLocaleShowsAndFindsTraditionalText() throws Exception {
		// Under the zh-rTW qualifier, titles and authors are shown in traditional form and a
		// traditional keyword finds them.
		ListAdapter all = open("sixiang.xml", "思鄉");
		assertEquals("靜夜思", title(all, 0));
		assertEquals("王維", ((Poem) all.getItem(1)).getAuthor());
		AlertDialog dialog = search("靜夜");
		dialog.findViewById(R.id.btn_search).performClick();
		ListAdapter found = Ui.newAdapter(lv, all);
		assertEquals(1, found.getCount());
		assertEquals("靜夜思", title(found, 0));
	}

	/**
	 * Rebuilds the recording path for row i: cache folder, plus the MD5 of author followed by
	 * title, plus ".amr".
	 */
	File recording(ListAdapter adapter, int i) throws Exception {
		Poem p = (Poem) adapter.getItem(i);
		return new File(SDCardHelper.getCacheDir(activity.getPackageName())
				+ MD5Utils.toMd5(p.getAuthor() + p.getTitle()) + ".amr");
	}

	/**
	 * The row's record icon is VISIBLE only when that poem has a recording file.
	 */
	int recordIcon(ListAdapter adapter, int i) {
		return adapter.getView(i, null, lv).findViewById(R.id.iv_record).getVisibility();
	}

	/**
	 * Calls the long-click listener directly with a null view, presses the given dialog button,
	 * idles the looper, and returns the latest dialog, which may be a new one opened by that
	 * button.
	 */
	AlertDialog longPress(int i, int button) {
		lv.getOnItemLongClickListener().onItemLongClick(lv, null, i, i);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		dialog.getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	@Test
	public void recordingsAreMarkedPlayedAndDeleted() throws Exception {
		ListAdapter adapter = open("shanshui.xml", "山水");
		File file = recording(adapter, 0);
		// A file holding only the AMR header is enough to count as a recording.
		Files.write(file.toPath(), "#!AMR\n".getBytes());
		assertEquals(View.VISIBLE, recordIcon(adapter, 0));
		assertEquals(View.GONE, recordIcon(adapter, 1));
		// Row 1 has no recording, so a long press opens no dialog at all.
		lv.getOnItemLongClickListener().onItemLongClick(lv, null, 1, 1);
		assertEquals(null, ShadowAlertDialog.getLatestAlertDialog());

		longPress(0, AlertDialog.BUTTON_NEGATIVE);
		Intent play = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, play.getAction());
		assertEquals(Uri.fromFile(file), play.getData());
		assertEquals("audio/*", play.getType());

		// The positive button deletes the file, and the row's icon hides again.
		longPress(0, AlertDialog.BUTTON_POSITIVE);
		assertTrue(!file.exists());
		assertEquals(View.GONE, recordIcon(adapter, 0));
	}

	@Test
	public void exportsARecordingIntoABrowsedOrNewFolder() throws Exception {
		ListAdapter adapter = open("shanshui.xml", "山水");
		File file = recording(adapter, 0);
		Files.write(file.toPath(), "#!AMR\nvoice".getBytes());
		// The neutral button opens the export dialog, which starts in the recording's own folder.
		AlertDialog save = longPress(0, AlertDialog.BUTTON_NEUTRAL);
		TextView path = (TextView) save.findViewById(R.id.tv_path);
		ListView folders = (ListView) save.findViewById(R.id.lv_folder);
		File cache = file.getParentFile();
		assertEquals(cache.getAbsolutePath(), path.getText().toString());
		// The folder list holds two entries: item 0, which leads up to the parent, and the
		// recording file itself.
		assertEquals(2, folders.getAdapter().getCount());
		assertEquals(file.getName(), folders.getAdapter().getItem(1));

		// Item 0 moves to the parent folder, where "cache" is item 1; tapping it moves back down,
		// and the path now ends with a separator.
		shadowOf(folders).performItemClick(0);
		assertEquals(cache.getParent() + File.separator, path.getText().toString());
		assertEquals("cache", folders.getAdapter().getItem(1));
		shadowOf(folders).performItemClick(1);
		assertEquals(cache.getAbsolutePath() + File.separator, path.getText().toString());

		// The create button reveals the folder-name row; an empty name only shows a toast, while
		// "export" creates the folder and moves into it.
		save.findViewById(R.id.btn_create_folder).performClick();
		assertEquals(View.VISIBLE, save.findViewById(R.id.ll_create_folder).getVisibility());
		save.findViewById(R.id.btn_create).performClick();
		assertEquals("请输入要创建的文件夹名字", ShadowToast.getTextOfLatestToast());
		((EditText) save.findViewById(R.id.et_folder_name)).setText("export");
		save.findViewById(R.id.btn_create).performClick();
		File export = new File(cache, "export");
		assertTrue(export.isDirectory());
		assertEquals(export.getAbsolutePath(), path.getText().toString());

		// Saving copies the bytes unchanged into a file named author-title.amr, here 王维-山居秋暝.amr.
		save.findViewById(R.id.btn_save).performClick();
		File saved = new File(export, "王维-山居秋暝.amr");
		assertEquals("#!AMR\nvoice", new String(Files.readAllBytes(saved.toPath())));
		// The chosen folder is stored as "currentDir" in the default preferences, and a new
		// SaveDialog opens there.
		assertEquals(export.getAbsolutePath(), PreferenceManager.getDefaultSharedPreferences(activity)
				.getString("currentDir", null));
		new SaveDialog(activity).showSaveFileDialog(null);
		assertEquals(export.getAbsolutePath(), ((TextView) ShadowAlertDialog.getLatestAlertDialog()
				.findViewById(R.id.tv_path)).getText().toString());
	}
}
