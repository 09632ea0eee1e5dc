/*
 * Shows a list of poems read from the data file named by the launching intent, with filters for
 * all poems, one author, or a search by title or by content. Every list load except the author
 * lookup runs DataLoader on a worker thread, and the thread posts its result as a Load_Complete
 * message to the handler. The handler's callback runs on the main thread and installs a fresh
 * MyAdapter each time. For each poem, a voice recording is looked up in the cache directory under
 * the MD5 of author plus title. The row adapter and the long-press menu both use that same path,
 * so the icon and the menu agree.
 */
package org.vv.classify;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Random;

import org.vv.business.DataLoader;
import org.vv.business.GDTBanner;
import org.vv.business.MD5Utils;
import org.vv.business.SDCardHelper;
import org.vv.business.SaveDialog;
import org.vv.vo.Poem;

/**
 * 古诗目录
 */
public class CatelogActivity extends Activity {
	//主线程Msg消息回调
	Handler handler = new Handler(new MyHandlerCallback());
	//开始加载数据
	private static final int Load_Data = 0x1000;
	//数据加载完毕
	private static final int Load_Complete = 0x1001;
	Button btnBack, btnAll, btnAuthor, btnSearch;//顶部控制按钮，返回，显示全部，显示作者，查找内容
	TextView tvAppTitle;
	ListView lvCatelog;
	DataLoader dataLoader;
	/**
	 * Data file name taken from the "fileName" intent extra and passed to every DataLoader call,
	 * so all filters work on the same file.
	 */
	String fileName;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_catelog);
		// The ad banner is created only once the wall-clock time in milliseconds passes this fixed
		// value.
		if (System.currentTimeMillis() > 1512801951018L) {//超过指定时间后才显示广告
			new GDTBanner(this);//导入腾讯广告条
		}
		this.fileName = getIntent().getStringExtra("fileName");
		String title = getIntent().getStringExtra("name");
		dataLoader = new DataLoader();

		//获取控件
		lvCatelog = (ListView) findViewById(R.id.lv_catelog);
		btnAll = (Button) findViewById(R.id.btn_all);
		btnAuthor = (Button) findViewById(R.id.btn_author);
		btnBack = (Button) findViewById(R.id.btn_back);
		btnSearch = (Button) findViewById(R.id.btn_search);
		tvAppTitle = (TextView) findViewById(R.id.tv_app_title);
		tvAppTitle.setText(title);

		btnBack.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				CatelogActivity.this.finish();
				CatelogActivity.this.overridePendingTransition(R.anim.view_move_right_show, R.anim.view_move_right_hide);
			}

		});

		lvCatelog.setOnItemLongClickListener(new OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {

				// The adapter item is the Poem itself, so no separate lookup list is needed.
				final Poem poem = (Poem) parent.getAdapter().getItem(position);
				// Same path formula as MyAdapter.getView: the cache dir, then the MD5 of author
				// followed by title, then ".amr". If one changes, the other must change too, or
				// the row icon and this menu will disagree.
				final File recordFile = new File(SDCardHelper.getCacheDir(getPackageName())
						+ MD5Utils.toMd5(poem.getAuthor() + poem.getTitle()) + ".amr");
				// With no recording, no dialog appears, but the long press is still consumed by
				// the return value below.
				if (recordFile.exists()) {
					//录音文件存在
					AlertDialog dialog = new AlertDialog.Builder(CatelogActivity.this).setTitle("请选择功能")
							.setPositiveButton("删除录音", new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog, int which) {
									dialog.dismiss();
									recordFile.delete();
									// Makes getView run again, so it re-checks the file and hides
									// the recording icon for this row.
									adapter.notifyDataSetChanged();//提示更新数据

								}//end  PositiveButton Click
							}).setNegativeButton("播放录音", new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog, int which) {
									Intent intent = new Intent();
									intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
									intent.setAction(android.content.Intent.ACTION_VIEW);
									String type = getMIMEType(recordFile);
									intent.setDataAndType(Uri.fromFile(recordFile), type);
									startActivity(intent);
									dialog.dismiss();
								}//end NegativeButton onClick
							}).setNeutralButton("录音导出", new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog, int which) {
									dialog.dismiss();
									SaveDialog saveDialog = new SaveDialog(CatelogActivity.this);
									saveDialog.showSaveFileDialog(new SaveDialog.ISaveDialogCallback() {

										@Override
										public void saveFile(String filePath) {
											// The export copy is named "author-title.amr" inside
											// the folder the save dialog returns, unlike the
											// hashed name in the cache.
											File targetFile = new File(filePath, poem.getAuthor() + "-"
													+ poem.getTitle() + ".amr");
											SDCardHelper.copyFile(recordFile, targetFile);
											Toast.makeText(CatelogActivity.this,
													"导出到 " + targetFile.getAbsolutePath(), Toast.LENGTH_SHORT).show();
										}//end saveFile Callback

									});

								}

							}).create();
					Window window = dialog.getWindow();
					window.setGravity(Gravity.CENTER);
					window.setWindowAnimations(R.style.dialog_anim);
					dialog.show();
				}
				// Returning true consumes the long press, so the normal item click does not also
				// open the poem.
				return true;
			}
		});

		
		lvCatelog.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Poem poem = (Poem) parent.getAdapter().getItem(position);
				Intent intent = new Intent(CatelogActivity.this, ContentActivity.class);
				intent.putExtra("poem", poem);
				// Any result from the content screen triggers onActivityResult, which refreshes
				// the rows so recordings made there show their icon.
				CatelogActivity.this.startActivityForResult(intent, 0x1234);
				CatelogActivity.this.overridePendingTransition(R.anim.view_move_left_show, R.anim.view_move_left_hide);
			}
		});
		btnAll.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				loadData();
			}

		});
		btnAuthor.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				showAuthorDialog();
			}
		});

		btnSearch.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				showSearchDialog();
			}
		});

		Random random = new Random();
		// nextInt(7) returns 0..6. For example, 3 gives seed 5 and the resource name "bg5", which
		// is looked up by name among the drawables.
		int seed = random.nextInt(7) + 2;//2~8
		String background = "bg" + seed;//bg2~bg8
		findViewById(R.id.ll_parent).setBackgroundResource(
				getResources().getIdentifier(background, "drawable", getPackageName()));
		// Starts with the full list. The ListView stays empty until the first Load_Complete
		// message arrives.
		loadData();
	}

	/**
	 * 显示按关键字查找的对话框
	 */
	private void showSearchDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		View view = LayoutInflater.from(this).inflate(R.layout.search_dialog, null);
		builder.setView(view);
		final RadioGroup rg = (RadioGroup) view.findViewById(R.id.radioGroup1);
		Button btnSearch = (Button) view.findViewById(R.id.btn_search);
		final EditText etWord = (EditText) view.findViewById(R.id.et_word);
		// The dialog is created before the click listener is set, because the listener must
		// capture it in order to dismiss it.
		final AlertDialog dialog = builder.create();
		Window window = dialog.getWindow();
		window.setGravity(Gravity.CENTER);//居中弹出
		window.setWindowAnimations(R.style.dialog_anim);
		btnSearch.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// An empty keyword only closes the dialog and leaves the current list unchanged.
				if (etWord.getText() != null && etWord.getText().length() == 0) {
					dialog.dismiss();
				} else {
					final String word = etWord.getText().toString();
					// radio0 searches titles and radio1 searches content. If neither id is
					// checked, no load starts and the dialog just closes.
					switch (rg.getCheckedRadioButtonId()) {
						case R.id.radio0: {
							// The callback handles only Load_Complete, so this message has no
							// effect on the list.
							handler.sendEmptyMessage(Load_Data);
							new Thread(new Runnable() {

								@Override
								public void run() {
									List<Poem> list = dataLoader.search(fileName, word, DataLoader.SEARCH_TITLE);
									Message msg = handler.obtainMessage(Load_Complete);
									msg.obj = list;
									handler.sendMessage(msg);
								}//end Thread Run()
							}).start();//end LoadThread
							break;
						}
						case R.id.radio1: {
							handler.sendEmptyMessage(Load_Data);
							new Thread(new Runnable() {

								@Override
								public void run() {
									List<Poem> list = dataLoader.search(fileName, word, DataLoader.SEARCH_DESC);
									Message msg = handler.obtainMessage(Load_Complete);
									msg.obj = list;
									handler.sendMessage(msg);
								}//end Thread Run()
							}).start();//end LoadThread
							break;
						}
					}//end switch
					// Dismissed right away. The results replace the list later, when the worker's
					// message is handled.
					dialog.dismiss();
				}//end else
			}
		});

		dialog.show();
	}

	/**
	 * 在线程中加载数据
	 */
	private void loadData() {
		new Thread(new Runnable() {

			@Override
			public void run() {
				List<Poem> list = dataLoader.getList(fileName);
				Message msg = handler.obtainMessage(Load_Complete);
				msg.obj = list;
				handler.sendMessage(msg);
			}//end Thread Run()
		}).start();//end LoadThread
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Called for any request and result code. It only redraws the existing rows, so recording
		// icons reflect files added or removed meanwhile.
		adapter.notifyDataSetChanged();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean handled = false;
		// A first back press closes with the same right-slide animation as the back button.
		// Auto-repeated key events go to the default handling.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getRepeatCount() == 0) {
			this.finish();
			this.overridePendingTransition(R.anim.view_move_right_show, R.anim.view_move_right_hide);
			handled = true;
		} else {
			handled = super.onKeyDown(keyCode, event);
		}
		return handled;
	}

	//通过文件名判断MIME类型
	private String getMIMEType(File file) {
		String type = "*";
		String fName = file.getName();
		// 获取后缀名前的分隔符"."在fName中的位置。
		int dotIndex = fName.lastIndexOf(".");

		//获取文件后缀名并小写化
		String end = fName.substring(dotIndex + 1, fName.length()).toLowerCase(Locale.getDefault());
		if (end.equals("mp3") || end.equals("aac") || end.equals("amr") || end.equals("mpeg") || end.equals("mp4")) {
			type = "audio";
		} else if (end.equals("jpg") || end.equals("gif") || end.equals("png") || end.equals("jpeg")) {
			type = "image";
		} else {
			type = "*";
		}
		return type + "/*";
	}

	protected void showAuthorDialog() {
		// Unlike the other loads, the author counts are read on the calling thread before the
		// dialog is built.
		List<Entry<String, Integer>> authors = dataLoader.getAuthorsFromFile(fileName);
		AlertDialog.Builder builder = new Builder(this);
		View view = LayoutInflater.from(this).inflate(R.layout.search_authors, null);
		builder.setView(view);
		ListView lv = (ListView) view.findViewById(R.id.lv);
		final AlertDialog dialog = builder.create();
		Window window = dialog.getWindow();
		window.setGravity(Gravity.CENTER);//居中弹出
		window.setWindowAnimations(R.style.dialog_anim);
		lv.setAdapter(new NameValueAdapter(this, authors));
		lv.setOnItemClickListener(new OnItemClickListener() {//查找某一个作者
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Each item is an entry of author name and count, as supplied to NameValueAdapter.
				final Map.Entry<String, Integer> entry = (Entry<String, Integer>) parent.getAdapter().getItem(position);
				handler.sendEmptyMessage(Load_Data);
				new Thread(new Runnable() {									//线程加载
							@Override
							public void run() {
								// Filters by the tapped author's name inside the same data file.
								// The result reaches the list through the same Load_Complete path.
								List<Poem> list = dataLoader.getListByAuth(entry.getKey(), fileName);
								Message msg = handler.obtainMessage(Load_Complete);
								msg.obj = list;
								handler.sendMessage(msg);
							}//end Thread Run()
				}).start();//end LoadThread
				dialog.dismiss();
			}
		});

		dialog.show();
	}

	/**
	 * 创建显示键值列表的Adapter
	 */
	class NameValueAdapter extends BaseAdapter {

		List<Entry<String, Integer>> authors = new ArrayList<Entry<String, Integer>>();
		LayoutInflater inflater;

		public NameValueAdapter(Context context, List<Entry<String, Integer>> authors) {
			inflater = LayoutInflater.from(context);
			// The field's initial empty list is replaced by the caller's list, which is used as
			// given.
			this.authors = authors;
		}

		@Override
		public int getCount() {
			return authors.size();
		}

		@Override
		public Object getItem(int position) {
			return authors.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			NameValueViewHolder viewHolder;
			Entry<String, Integer> entry = authors.get(position);
			if (convertView == null) {
				viewHolder = new NameValueViewHolder();
				convertView = inflater.inflate(R.layout.search_count_list_item, parent, false);
				viewHolder.tvName = (TextView) convertView.findViewById(R.id.tv_name);
				viewHolder.tvCount = (TextView) convertView.findViewById(R.id.tv_count);
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (NameValueViewHolder) convertView.getTag();
			}
			viewHolder.tvName.setText(entry.getKey());
			// Renders the count in parentheses, for example "(12)" after the name.
			viewHolder.tvCount.setText("(" + String.valueOf(entry.getValue()) + ")");
			return convertView;
		}

	}

	/**
	 * @see NameValueAdapter
	 */
	static class NameValueViewHolder {
		TextView tvName, tvCount;
	}

	/**
	 * 古诗目录列表Adapter
	 */
	class MyAdapter extends BaseAdapter {
		List<Poem> list = new ArrayList<Poem>();
		private LayoutInflater mInflater;

		public MyAdapter(Context context, List<Poem> list) {
			this.mInflater = LayoutInflater.from(context);
			this.list = list;
		}

		@Override
		public int getCount() {
			return list.size();
		}

		@Override
		public Object getItem(int position) {
			return list.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder viewHolder = null;
			Poem poem = list.get(position);
			if (convertView == null) {
				viewHolder = new ViewHolder();
				// Inflated without a parent. Recycled rows skip this and reuse the tagged
				// ViewHolder.
				convertView = mInflater.inflate(R.layout.list_item, null, false);
				viewHolder.tvTitle = (TextView) convertView.findViewById(R.id.tv_title);
				viewHolder.tvAuth = (TextView) convertView.findViewById(R.id.tv_auth);
				viewHolder.ivRecord = (ImageView) convertView.findViewById(R.id.iv_record);
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}
			viewHolder.tvTitle.setText("《" + poem.getTitle() + "》 ");
			viewHolder.tvAuth.setText(poem.getAuthor());
			// Checked on every bind rather than cached, so notifyDataSetChanged alone is enough to
			// update the icon after a delete or a new recording.
			File file = new File(SDCardHelper.getCacheDir(getPackageName())
					+ MD5Utils.toMd5(poem.getAuthor() + poem.getTitle()) + ".amr");
			if (file.exists()) {
				viewHolder.ivRecord.setVisibility(View.VISIBLE);//显示录音标识
			} else {
				viewHolder.ivRecord.setVisibility(View.GONE);
			}
			return convertView;
		}

	}

	/**
	 * Replaced on every Load_Complete. It stays null until the first load is handled.
	 */
	MyAdapter adapter;

	/**
	 * @see MyAdapter
	 */
	static class ViewHolder {
		TextView tvTitle, tvAuth;
		ImageView ivRecord;
	}

	class MyHandlerCallback implements Handler.Callback {

		@Override
		public boolean handleMessage(Message msg) {
			switch (msg.what) {
				case Load_Complete: {
					List<Poem> list = (List<Poem>) msg.obj;
					// A null result from DataLoader is shown as an empty list instead of being
					// passed to the adapter.
					if (list == null)
						list = new ArrayList<Poem>();
					adapter = new MyAdapter(CatelogActivity.this, list);
					lvCatelog.setAdapter(adapter);
					break;
				}
			}//end switch
			return true;
		}//end handleMessage()

	}
}//end Activity
