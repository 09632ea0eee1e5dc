/*
 * Turns the periodic update reminder on or off by scheduling or cancelling a repeating alarm that
 * broadcasts to NotificationReceiver.
 */
package org.vv.notification;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import java.util.Calendar;

public class NotificationUtils {

    public static void setReminder(Context context, boolean reminder) {
        //设置提示
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // Built the same way in both branches (request code 0, same component), so the one
        // cancelled matches the one scheduled, and scheduling again replaces the earlier alarm.
        PendingIntent pi = PendingIntent.getBroadcast(context, 0,
                new Intent(context, NotificationReceiver.class), 0);
        // First fires one interval from now, then about every 5 days: 5*24*60*60*1000 =
        // 432,000,000 ms, which fits the int arithmetic it is computed in. Inexact repeating lets
        // the system batch the alarm, and RTC_WAKEUP wakes the device.
        if (reminder) {
            //时间单位：毫秒，5天间隔
            final long maxInterval = 5 * 24 * 60 * 60 * 1000;
            Calendar c = Calendar.getInstance();
            //setInexactRepeating不精确设置
            am.setInexactRepeating(AlarmManager.RTC_WAKEUP, c.getTimeInMillis()+maxInterval,
                    maxInterval, pi);
        } else {
            //取消设置
            am.cancel(pi);
        }
    }
}
