/*
 * Checks the launcher entry and the reminder: the launch intent opens MainActivity, its list shows
 * the two categories and opens one in CatelogActivity, and setReminder schedules an alarm whose
 * firing posts a notification leading back to MainActivity. Turning the reminder off removes the
 * alarm.
 */
package org.vv.classify;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.vv.notification.NotificationUtils;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	final Application app = RuntimeEnvironment.getApplication();

	ShadowAlarmManager alarms() {
		return shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
	}

	@Test
	public void launcherShowsCategoriesAndOpensThem() throws Exception {
		// The package's launch intent resolves to MainActivity.
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
		MainActivity a = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
		ListView lv = (ListView) a.findViewById(R.id.lv_catelog);
		assertEquals(2, lv.getAdapter().getCount());
		android.view.View row = lv.getAdapter().getView(1, null, lv);
		assertEquals("思乡", ((TextView) row.findViewById(R.id.tv_name)).getText().toString());
		// The icon id matches the drawable found by name in MainActivity.
		assertEquals(R.drawable.cat_sixiang,
				shadowOf(((ImageView) row.findViewById(R.id.iv_icon)).getDrawable()).getCreatedFromResId());

		shadowOf(lv).performItemClick(1);
		Intent open = shadowOf(a).getNextStartedActivity();
		assertEquals(CatelogActivity.class.getName(), open.getComponent().getClassName());
		assertEquals("思乡", open.getStringExtra("name"));
		// CatelogActivity is built from the very intent MainActivity started, and the 思乡 category
		// has six poems.
		CatelogActivity catelog = Robolectric.buildActivity(CatelogActivity.class, open).setup().get();
		ListView poems = (ListView) catelog.findViewById(R.id.lv_catelog);
		assertEquals(6, Ui.newAdapter(poems, null).getCount());

		a.findViewById(R.id.btn_more).performClick();
		assertEquals(MoreActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
		// onCreate left an alarm repeating every 5 × 24 × 60 × 60 × 1000 = 432,000,000 ms.
		assertEquals(5 * 24 * 60 * 60 * 1000L, alarms().peekNextScheduledAlarm().interval);
	}

	@Test
	public void reminderIsSetFiresANotificationAndIsCancelled() throws Exception {
		NotificationUtils.setReminder(app, true);
		ScheduledAlarm alarm = alarms().peekNextScheduledAlarm();
		assertEquals(AlarmManager.RTC_WAKEUP, alarm.type);
		// Sending the alarm's PendingIntent and idling the main looper lets the notification be
		// posted.
		alarm.operation.send();
		shadowOf(Looper.getMainLooper()).idle();
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification n = shadowOf(nm).getAllNotifications().get(0);
		assertEquals("古诗词分类赏析", shadowOf(n).getContentTitle().toString());
		Intent open = shadowOf(n.contentIntent).getSavedIntent();
		assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());

		// false cancels the alarm, so none is left scheduled.
		NotificationUtils.setReminder(app, false);
		assertNull(alarms().peekNextScheduledAlarm());
	}
}
