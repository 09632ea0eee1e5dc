/*
 * Shows one poem passed in the launching intent and lets the reader resize its text, mark it as a
 * favorite, and record and replay a spoken reading of it. onCreate wires every control. Pressing
 * and holding the record button drives record() and stop(), which share the isRecording flag and
 * the single mediaRecorder with the play button and onPause. Each take is written to a temporary
 * AMR file first, then copied to or merged into the poem's own recording file after release. Font
 * sizes are kept in fields and saved to the "config" preferences on every change.
 */
package org.vv.classify;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Random;

import org.vv.business.AmrMergeTools;
import org.vv.business.DataLoader;
import org.vv.business.GDTBanner;
import org.vv.business.MD5Utils;
import org.vv.business.SDCardHelper;
import org.vv.vo.Poem;

public class ContentActivity extends Activity {
	private static final String TAG = "ContentActivity";
	/**
	 * Read from the "poem" serializable extra in onCreate. Its title and author also name the
	 * recording file, so they must be set before that file name is built.
	 */
	Poem poem;
	
	TextView tvTitle;
	TextView tvAuthor;
	TextView tvDesc;
	Button btnBack;
	Button btnRecord;
	
	ImageView ivFontBig;
	ImageView ivFontSmall;
	ImageView ivFavorite;
	
	/**
	 * Sizes in sp, seeded from preferences with defaults of 18, 16 and 16, and kept between a
	 * floor and a cap by the font buttons.
	 */
	float titleSize;
	float authorSize;
	float descSize;
	
	ImageButton ibPlay;
	
	MediaPlayer mediaPlayer;
	
	DataLoader dataLoader;

	/**
	 * True only between a successful start in record() and the next stop(), onError or a second
	 * record(). The play button is ignored while it is true.
	 */
	boolean isRecording = false;

	String recordFileName = "";
	/**
	 * The lasting recording for this poem, while recordTmpFile holds only the latest take until it
	 * is copied, merged or left in place.
	 */
	File recordFile;
	File recordTmpFile;
	VoiceDialog voiceDialog;

	/**
	 * Holds the press time after ACTION_DOWN and is overwritten with the elapsed milliseconds on
	 * ACTION_UP.
	 */
	long recordTime;

	MediaRecorder mediaRecorder;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_content);
		if(System.currentTimeMillis()>1512801951018L)
			new GDTBanner(this);
		dataLoader = new DataLoader();
		poem = (Poem) getIntent().getSerializableExtra("poem");
		// Reads the same keys that setFont writes, so sizes changed earlier carry over to the next
		// poem opened.
		SharedPreferences sharedPreferences = getSharedPreferences("config", Context.MODE_PRIVATE);
		titleSize = sharedPreferences.getFloat("title_size", 18f);
		authorSize = sharedPreferences.getFloat("author_size", 16f);
		descSize = sharedPreferences.getFloat("desc_size", 16f);
		tvTitle = (TextView) findViewById(R.id.tv_title);
		tvAuthor = (TextView) findViewById(R.id.tv_author);
		tvDesc = (TextView) findViewById(R.id.tv_desc);
		tvTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, titleSize);// 设置大小
		tvAuthor.setTextSize(TypedValue.COMPLEX_UNIT_SP, authorSize);
		tvDesc.setTextSize(TypedValue.COMPLEX_UNIT_SP, descSize);
		ivFontSmall = (ImageView) findViewById(R.id.iv_font_small);
		ivFontBig = (ImageView) findViewById(R.id.iv_font_big);
		ivFavorite = (ImageView) findViewById(R.id.iv_favorite);
		tvTitle.setText(poem.getTitle());
		tvAuthor.setText("作者：" + poem.getAuthor());
		tvDesc.setText(Html.fromHtml(poem.getDesc()));
		
		btnBack = (Button) findViewById(R.id.btn_back);
		btnBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
				overridePendingTransition(R.anim.view_move_right_show, R.anim.view_move_right_hide);
			}
		});
		
		ivFavorite.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The icon is changed before the file so the star reflects the new state at once;
				// the same isExist check at the end of onCreate sets the starting icon.
				if(dataLoader.isExist(new File(getFilesDir(), "favorite.xml"), poem)) {
					ivFavorite.setImageResource(R.drawable.ic_menu_star);
					dataLoader.removeFavorite(new File(getFilesDir(), "favorite.xml"), poem);
				}else{
					ivFavorite.setImageResource(R.drawable.ic_menu_star_on);
					dataLoader.addFavorite(new File(getFilesDir(), "favorite.xml"), poem);
				}
			}
		});
		
		ivFontSmall.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// All three sizes step by 0.5 and clamp on their own. From the default 18 the
				// title reaches its floor of 16 after four clicks, and author and text reach 14
				// from 16 after four clicks.
				titleSize -= 0.5f;
				authorSize -= 0.5f;
				descSize -= 0.5f;
				if(titleSize<=16f) {
					titleSize = 16f;
				}
				if(authorSize<=14f) {
					authorSize = 14f;
				}
				if(descSize<=14f) {
					descSize = 14f;
				}
				setFont();
			}
		});
		ivFontBig.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// From the default 18 the title needs twelve clicks to reach the cap of 24, and
				// author and text need twelve clicks to reach 22 from 16.
				titleSize += 0.5f;
				authorSize += 0.5f;
				descSize += 0.5f;
				if(titleSize>=24f) {
					titleSize = 24f;
				}
				if(authorSize>=22f) {
					authorSize = 22f;
				}
				if(descSize>=22f) {
					descSize = 22f;
				}
				setFont();
			}
		});
		
		ibPlay = (ImageButton) findViewById(R.id.ib_play);
		btnRecord = (Button) findViewById(R.id.btnRecord);
		ibPlay.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// While playing, a click resets the player and restores the play icon. Otherwise
				// the player is reset, loaded with the recording and started. The completion
				// listener set further down restores the icon when playback ends by itself.
				if(!isRecording){
					if (recordFile != null && recordFile.exists()) {
						if (mediaPlayer.isPlaying()) {
							mediaPlayer.reset();
							ibPlay.setImageResource(R.drawable.ic_media_play);
						} else {
							mediaPlayer.reset();
							try {
								Log.d("", recordFile.getAbsolutePath());
								mediaPlayer.setDataSource(recordFile.getAbsolutePath());
								mediaPlayer.prepare();
							} catch (IllegalArgumentException e) {
								e.printStackTrace();
							} catch (SecurityException e) {
								e.printStackTrace();
							} catch (IllegalStateException e) {
								e.printStackTrace();
							} catch (IOException e) {
								e.printStackTrace();
							}
							mediaPlayer.start();
							ibPlay.setImageResource(R.drawable.ic_media_stop);
						}
					} else {
						Toast.makeText(ContentActivity.this, "录音文件不存在", Toast.LENGTH_SHORT).show();
					}
				}
			}
		});

		btnRecord.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Returning true for every event keeps the button receiving the matching ACTION_UP
				// after ACTION_DOWN.
				switch (event.getAction()) {
					case MotionEvent.ACTION_DOWN:
						record();
						btnRecord.setText("松开完成录音");
						voiceDialog.show();
						recordTime = System.currentTimeMillis();
						break;
					case MotionEvent.ACTION_UP:
						stop();
						btnRecord.setText("按住录音");
						voiceDialog.hide();
						// For example, a release 1500 ms after the press gives 1500, which is
						// under 2000. The take is then left in recordTmpFile and never moved into
						// recordFile.
						recordTime = System.currentTimeMillis() - recordTime;
						if(recordTime<2000) {// 录制时长过短
							Toast.makeText(ContentActivity.this, "录音时间过短", Toast.LENGTH_SHORT).show();
							return true;
						}
						if(recordFile.exists()) {
							// With an earlier recording present, the user chooses: overwrite
							// replaces it with the take, append merges the take onto its end with
							// AmrMergeTools, and cancel leaves both files as they are.
							AlertDialog dialog = new AlertDialog.Builder(ContentActivity.this)
								.setTitle("追加还是覆盖之前录音？")
								.setPositiveButton("覆盖", new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										dialog.dismiss();
										// The old recording goes only when there is a take to
										// replace it, and the take only once it was copied.
										if (recordTmpFile.exists())
											recordFile.delete();
										try {
											copyFile(recordTmpFile, recordFile);
											recordTmpFile.delete();
										} catch (IOException e) {
											Log.e(TAG, "复制失败！！！");
											Toast.makeText(ContentActivity.this, "复制失败", Toast.LENGTH_SHORT).show();
										}
									}
								}).setNegativeButton("取消", new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int which) {
										dialog.dismiss();
									}
								}).setNeutralButton("追加", new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										AmrMergeTools tools = new AmrMergeTools();
										tools.merge(recordFile, recordTmpFile);
										recordTmpFile.delete();
										dialog.dismiss();
									}
								}).create();
							Window window = dialog.getWindow();
							window.setGravity(Gravity.CENTER);
							window.setWindowAnimations(R.style.dialog_anim);
							dialog.show();
						} else {
							// With no earlier recording, the take simply becomes the recording and
							// the temporary file is removed.
							try {
								copyFile(recordTmpFile, recordFile);
							} catch (IOException e) {
								Log.e(TAG, "复制失败！！！");
							}
							recordTmpFile.delete();
						}
						break;
				}
				return true;
			}
		});
		
		// Derived from author followed by title, so reopening the same poem finds the same
		// recording file.
		recordFileName = MD5Utils.toMd5(poem.getAuthor() + poem.getTitle());
		recordFile = new File(SDCardHelper.getCacheDir(getPackageName()), recordFileName+".amr");
		recordTmpFile = new File(SDCardHelper.getCacheDir(getPackageName())+"tmp.amr");
		voiceDialog = new VoiceDialog(this, R.style.theme_voice_dialog);
		mediaRecorder = new MediaRecorder();
		mediaPlayer = new MediaPlayer();
		mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				ibPlay.setImageResource(R.drawable.ic_media_play);
			}
		});
		

		Random r = new Random();
		// nextInt(7) yields 0 to 6, so the name runs from bg2 to bg8; for example, 4 gives "bg6",
		// which is looked up by name among the drawables.
		String bg = "bg"+(r.nextInt(7)+2);
		findViewById(R.id.ll_parent).setBackgroundResource(getResources().getIdentifier(bg, "drawable",
			getPackageName()));
		if(dataLoader.isExist(new File(getFilesDir(), "favorite.xml"), poem))
			ivFavorite.setImageResource(R.drawable.ic_menu_star_on);
		else
			ivFavorite.setImageResource(R.drawable.ic_menu_star);
	}

	private void stop() {
		// Shares its stopping steps with record(). stop() on the recorder is caught because it
		// throws when nothing usable was recorded, and the recorder is released and nulled so
		// settings() builds a fresh one for the next take.
		if(mediaPlayer!=null&&mediaPlayer.isPlaying()) {
			mediaPlayer.reset();
		}
		if(isRecording){
			try {
				mediaRecorder.stop();
			} catch (RuntimeException r) {
				Log.e("", "mediaRecorder stop()");
			}
			mediaRecorder.release();
			mediaRecorder = null;
			ibPlay.setEnabled(true);
			isRecording = false;
		}
	}

	private void record() {
		if(mediaPlayer!=null&&mediaPlayer.isPlaying()) {
			mediaPlayer.reset();
			ibPlay.setImageResource(R.drawable.ic_media_play);
		}
		// Ends any take still running before a new one is configured, so one recorder never
		// records twice.
		if(isRecording){
			try {
				mediaRecorder.stop();
			} catch (RuntimeException r) {
				Log.e("", "mediaRecorder stop()");
			}
			mediaRecorder.release();
			mediaRecorder = null;
			ibPlay.setEnabled(true);
			isRecording = false;
		}
		settings();
		// A recorder that fails to prepare or start is reset, so nothing is recording and the
		// next press configures it again.
		try {
			mediaRecorder.prepare();
			mediaRecorder.start();
			ibPlay.setEnabled(false);
			isRecording = true;
		} catch (IllegalStateException e) {
			e.printStackTrace();
			mediaRecorder.reset();
		} catch (IOException e) {
			e.printStackTrace();
			mediaRecorder.reset();
		}
	}

	private void settings() {
		// The set calls run in the order MediaRecorder requires: source, then output format, then
		// encoder and output file, all before prepare in record(). Both branches of the version
		// check choose AMR_NB, so every API level gets the same format.
		if (mediaRecorder == null) {// 配置MediaRecorder
			mediaRecorder = new MediaRecorder();
		}
		mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);// 设置声音来源为【麦克风】
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
		} else {
			mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
		}
		mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);// 声音编码设定为【amrb】
		mediaRecorder.setOutputFile(recordTmpFile.getAbsolutePath());// 录制的音频输出到临时文件中，最后根据需要进行合并

		// On a recorder error, where stop() would throw, the recorder is reset and released, and
		// the state is reset so play works again and the next press starts cleanly.
		mediaRecorder.setOnErrorListener(new MediaRecorder.OnErrorListener() {
			@Override
			public void onError(MediaRecorder mr, int what, int extra) {
				if (mediaRecorder != null) {
					mediaRecorder.reset();
					mediaRecorder.release();
					mediaRecorder = null;
				}
				isRecording = false;
				ibPlay.setEnabled(true);
				Toast.makeText(ContentActivity.this, "录音发生错误", Toast.LENGTH_SHORT).show();
			}
		});
	}
	
	private void setFont() {
		tvTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, titleSize);// 设置大小
		tvAuthor.setTextSize(TypedValue.COMPLEX_UNIT_SP, authorSize);// 设置大小
		tvDesc.setTextSize(TypedValue.COMPLEX_UNIT_SP, descSize);// 设置大小
		
		SharedPreferences sharedPreferences = getSharedPreferences("config", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPreferences.edit();
		editor.putFloat("title_size", titleSize);
		editor.putFloat("author_size", authorSize);
		editor.putFloat("desc_size", descSize);
		// commit writes synchronously, so the sizes are stored before the next screen reads them.
		editor.commit();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result = false;
		// Back leaves with the same slide animation as the on-screen back button; other keys get
		// the default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
			overridePendingTransition(R.anim.view_move_right_show, R.anim.view_move_right_hide);
			result = true;
		} else {
			result = super.onKeyDown(keyCode, event);
		}
		return result;
	}
	@Override
	protected void onResume() {
		super.onResume();
	}
	@Override
	protected void onPause() {
		// Ends any playback or take still running when the screen leaves the foreground, and
		// resets the button label and the dialog, so a press cut short by a pause does not keep
		// recording.
		stop();
		btnRecord.setText("按住录音");
		voiceDialog.hide();
		super.onPause();
	}
	@Override
	protected void onDestroy() {
		// Frees the player and any recorder still held; the recorder is nulled so the released
		// instance cannot be used again.
		voiceDialog.dismiss();
		if (mediaPlayer != null) {
			mediaPlayer.release();
		}
		if (mediaRecorder != null) {
			mediaRecorder.release();
			mediaRecorder = null;
		}
		super.onDestroy();
	}

	/**
	 * Copies byte for byte through an 8 KB buffer, and FileOutputStream replaces any earlier
	 * contents of the target. Only len bytes are written on each pass because the last read may
	 * fill just part of the buffer. If opening the source fails, outBuff is still null and only
	 * the input stream is closed.
	 */
	public static void copyFile(File sourceFile, File targetFile) throws IOException {
		BufferedInputStream inBuff = null;
		BufferedOutputStream outBuff = null;
		try {
			// 新建文件输入流并对它进行缓冲
			inBuff = new BufferedInputStream(new FileInputStream(sourceFile));
			// 新建文件输出流并对它进行缓冲
			outBuff = new BufferedOutputStream(new FileOutputStream(targetFile));
			// 缓冲数组
			byte[] b = new byte[1024 * 8];
			int len;
			while ((len = inBuff.read(b)) != -1) {
				outBuff.write(b, 0, len);
			}
			// 刷新此缓冲的输出流
			outBuff.flush();
		} finally {
			// 关闭流
			if (inBuff != null)
			{
				inBuff.close();
			}
			if (outBuff != null)
			{
				outBuff.close();
			}
		}
	}
	
}
