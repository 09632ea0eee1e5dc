/*
 * Shows a grid of related apps, each tile badged as installed or not, and opens the tapped app or
 * its store page. onResume starts a worker thread that decodes the two badge bitmaps and rebuilds
 * the icon list, then posts UPDATE_DATA so the handler refreshes the adapter on the main thread.
 * Until that first load ends, icons is empty, so the grid has no rows and getView never reaches
 * the badges. Each getView call decodes the tile image, draws the badge in its bottom-right corner
 * and builds the tile view. Tapping this app's own entry just closes the screen.
 */
package org.vv.classify;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.vv.business.GDTBanner;

public class MoreActivity extends Activity {
	Button btnBack;
	GridView gvMore;
	MyAdapter adapter;
	/**
	 * Starts empty so getCount returns zero before the first load; initData replaces it whole on
	 * each resume.
	 */
	List<Icon> icons=new ArrayList<Icon>();
	
	private static final int UPDATE_DATA=0x1001;

	/**
	 * Created on the thread that builds the activity, so notifyDataSetChanged runs on the UI
	 * thread even though the message is sent from the loader thread.
	 */
	Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case UPDATE_DATA:
				adapter.notifyDataSetChanged();
				break;
			}
		}
	};
	/**
	 * Badges drawn over installed and not-installed tiles; initData sets both before it fills
	 * icons, which is what lets getView use them once the list has rows.
	 */
	Bitmap installBitmap;
	Bitmap noInstallBitmap;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.more);
		// The banner is only created once the device clock has passed this fixed instant in
		// milliseconds.
		if (System.currentTimeMillis() > 1512801951018L) {
			new GDTBanner(this);
		}
		btnBack=(Button)findViewById(R.id.btn_back);
		gvMore=(GridView)findViewById(R.id.gv_more);
		
		btnBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				MoreActivity.this.finish();
				// Plays the slide-out-right pair after finish; the same pair is used on every exit
				// path in this class.
				MoreActivity.this.overridePendingTransition(R.anim.view_move_right_show, R.anim.view_move_right_hide);
			}
		});
		gvMore.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
				// Position indexes icons directly, matching getItemId, which returns the position
				// itself.
				String packageName=icons.get(position).getPackageName();
				String ownPackageName=MoreActivity.this.getPackageName();
				// Entry for this very app: leaving returns the user to where they were instead of
				// launching the app again.
				if(ownPackageName.equals(packageName)){
					MoreActivity.this.finish();
					MoreActivity.this.overridePendingTransition(R.anim.view_move_right_show, R.anim.view_move_right_hide);
				}else{
					//判断应用是否已经安装
					if(checkInstall(packageName)){
						// Addresses the target explicitly as package plus .WelcomeActivity, e.g.
						// org.vv.tang300.WelcomeActivity, so no chooser is shown.
						ComponentName cn = new ComponentName(packageName, packageName+ ".WelcomeActivity");
						Intent intent = new Intent();
						intent.setComponent(cn);
						intent.setAction(Intent.ACTION_VIEW);
						startActivity(intent);
					}else{
						Intent intent_market = new Intent(Intent.ACTION_VIEW);
						Uri uri_market = Uri.parse("market://details?id=" + packageName);
						intent_market.setData(uri_market);
						try {
							startActivity(intent_market);
						} catch (ActivityNotFoundException e) {

						}
					}
				}
			}
		});
		adapter=new MyAdapter();
		gvMore.setAdapter(adapter);
	}
	@Override
	protected void onPause() {
		super.onPause();
	}
	@Override
	protected void onResume() {
		super.onResume();
		// Reloads on every resume, so coming back after an install or uninstall redraws the
		// badges; the work runs off the main thread and the message hands the refresh back.
		new Thread(new Runnable() {
			@Override
			public void run() {
				initData();
				handler.sendEmptyMessage(UPDATE_DATA);
			}
		}).start();
	}
	private void initData() {
		BitmapFactory.Options opt = new BitmapFactory.Options();
		// Full 32-bit colour at native size (sample size 1); the same options serve both badges.
		opt.inPreferredConfig = Bitmap.Config.ARGB_8888;
		opt.inPurgeable = true;  
		opt.inInputShareable = true;  
		opt.inSampleSize=1;
		installBitmap=BitmapFactory.decodeResource(this.getResources(),R.drawable.ic_install, opt);
		noInstallBitmap=BitmapFactory.decodeResource(this.getResources(),R.drawable.ic_noinstall, opt);
		String[] arrNames={"唐诗三百首","宋词三百首","元曲三百首","古诗词分类赏析","小学古诗全文赏析","三字经","宝宝图卡弟子规","宝宝图卡三字经"};
		String[] arrPackages={"org.vv.tang300","org.vv.song300","org.vv.yuan300","org.vv.classify","org.vv.primary.school","org.vv.child.szj","org.vv.baby.cognize.dzg","org.vv.baby.cognize.szj"};
		int[] arrImgIds={R.drawable.ic0,R.drawable.ic1,R.drawable.ic2,R.drawable.ic3,R.drawable.ic4
						,R.drawable.ic5,R.drawable.ic6,R.drawable.ic7
		};
		
		// The three arrays are matched by index and the count comes from the names. Packages and
		// images must stay the same length and order.
		// The list is built apart and then swapped in whole, so the adapter, which reads icons on
		// the main thread, never sees it half filled.
		int count=arrNames.length;
		List<Icon> list=new ArrayList<Icon>();
		Icon icon;
		for(int i=0;i<count;i++){
			icon=new Icon(arrNames[i], arrImgIds[i], false, arrPackages[i]);
			list.add(icon);
		}
		icons=list;
	}
	/**
	 * Asks PackageManager for the package's info: success means installed, NameNotFoundException
	 * means not. getView also calls it for every tile, so each badge shows the state at draw time.
	 */
	private boolean checkInstall(String packageName) {
		boolean install;
		try {
			getPackageManager().getPackageInfo(packageName, 0);
			install = true;
		} catch (PackageManager.NameNotFoundException e) {
			install = false;
		}
		return install;
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean handled = true;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			this.finish();
			MoreActivity.this.overridePendingTransition(R.anim.view_move_right_show, R.anim.view_move_right_hide);
		} else {
			handled = super.onKeyDown(keyCode, event);
		}
		return handled;
	}
	/**
	 * One grid entry, built by initData from the three index-matched arrays.
	 */
	class Icon {
		private String name;
		private int imgId;
		private boolean installed;
		private String packageName;
		public String getName() {
			return name;
		}
		public void setName(String name) {
			this.name = name;
		}
		public int getImgId() {
			return imgId;
		}
		public void setImgId(int imgId) {
			this.imgId = imgId;
		}
		public boolean isInstalled() {
			return installed;
		}
		public void setInstalled(boolean installed) {
			this.installed = installed;
		}
		public String getPackageName() {
			return packageName;
		}
		public void setPackageName(String packageName) {
			this.packageName = packageName;
		}
		public Icon(String name, int imgId, boolean installed, String packageName) {
			this.name = name;
			this.imgId = imgId;
			this.installed = installed;
			this.packageName = packageName;
		}
	}
	/**
	 * Every method reads the icons field at call time, so swapping in a new list and calling
	 * notifyDataSetChanged is all a refresh needs.
	 */
	class MyAdapter extends BaseAdapter{
		@Override
		public int getCount() {
			return icons.size();
		}

		@Override
		public Object getItem(int position) {
			return icons.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			Icon icon=icons.get(position);
			//处理图标已安装状态
			BitmapFactory.Options opt = new BitmapFactory.Options();
			opt.inPreferredConfig = Bitmap.Config.ARGB_8888;
			opt.inPurgeable = true;  
			opt.inInputShareable = true;  
			opt.inSampleSize=1;
			Bitmap iconBitmap = BitmapFactory.decodeResource(MoreActivity.this.getResources(),icon.getImgId(), opt);
			// A bitmap decoded from a resource may be immutable, so a mutable ARGB_8888 copy is
			// made before a Canvas draws on it.
			iconBitmap=iconBitmap.copy(Bitmap.Config.ARGB_8888, true);

			Canvas canvas = new Canvas(iconBitmap);
			//判断应用是否已经安装
			if(checkInstall(icon.getPackageName())){
				// Offsets of tile size minus badge size put the badge flush in the bottom-right
				// corner, e.g. a 48-pixel tile and a 16-pixel badge give x = y = 32.
				canvas.drawBitmap(installBitmap, canvas.getWidth()-installBitmap.getWidth(), canvas.getHeight()-installBitmap.getHeight(), null);
			}else{
				canvas.drawBitmap(noInstallBitmap, canvas.getWidth()-noInstallBitmap.getWidth(), canvas.getHeight()-noInstallBitmap.getHeight(), null);
			}
			// A new tile view is built on every call; convertView is not used, so each call
			// decodes and draws again.
			LinearLayout llIcon=new LinearLayout(MoreActivity.this);
			llIcon.setOrientation(LinearLayout.VERTICAL);
			ImageView ivIcon=new ImageView(MoreActivity.this);
			ivIcon.setImageBitmap(iconBitmap);
			TextView tvName=new TextView(MoreActivity.this);
			tvName.setText(icon.getName());
			tvName.setTextColor(Color.parseColor("#503200"));
			tvName.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
			tvName.setGravity(Gravity.CENTER_HORIZONTAL);
			// Two fixed lines keep every tile the same height whether or not the name wraps.
			tvName.setLines(2);
			llIcon.addView(ivIcon);
			llIcon.addView(tvName);
			return llIcon;
		}

	}
}
