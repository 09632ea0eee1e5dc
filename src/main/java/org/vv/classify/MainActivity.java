/*
 * Entry screen that lists the poem categories from DataLoader and opens the chosen one. Each
 * category becomes a map row holding an icon resource id and a name, which SimpleAdapter binds to
 * the row views. A row tap passes that category's data file and name as the extras "fileName" and
 * "name" to CatelogActivity. The more button opens MoreActivity, and each onCreate also turns the
 * periodic reminder on.
 */
package org.vv.classify;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.vv.business.DataLoader;
import org.vv.notification.NotificationUtils;
import org.vv.vo.Catelog;

/**
 * 古诗分类，程序入口
 */
public class MainActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		// The listener below indexes this same list by position, which works because the rows are
		// built from it in the same order.
		final List<Catelog> catelogs = new DataLoader().getCatelogs();
		List<Map<String, Object>> data = new ArrayList<Map<String, Object>>();
		for (Catelog catelog : catelogs) {
			Map<String, Object> map = new HashMap<String, Object>();
			// The icon is stored as a drawable name and resolved to a resource id here;
			// getIdentifier gives 0 when no drawable has that name.
			map.put("icon", getResources().getIdentifier(catelog.getIcon(), "drawable", getPackageName()));
			map.put("name", catelog.getName());
			data.add(map);
		}
		ListView lvCatelog = (ListView) findViewById(R.id.lv_catelog);
		lvCatelog.setAdapter(new SimpleAdapter(this, data, R.layout.main_list_item,
				new String[] { "icon", "name" }, new int[] { R.id.iv_icon, R.id.tv_name }));
		lvCatelog.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent intent = new Intent(MainActivity.this, CatelogActivity.class);
				// CatelogActivity reads these two extras, and the test builds it from this very
				// intent.
				intent.putExtra("fileName", catelogs.get(position).getFile());
				intent.putExtra("name", catelogs.get(position).getName());
				startActivity(intent);
				overridePendingTransition(R.anim.view_move_left_show, R.anim.view_move_left_hide);
			}
		});
		findViewById(R.id.btn_more).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				startActivity(new Intent(MainActivity.this, MoreActivity.class));
				overridePendingTransition(R.anim.view_move_left_show, R.anim.view_move_left_hide);
			}
		});
		// This runs on every create; the test then finds an alarm repeating every five days.
		NotificationUtils.setReminder(this, true);
	}
}
