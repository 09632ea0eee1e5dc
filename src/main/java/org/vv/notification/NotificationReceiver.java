/*
 * Posts a notification that clears itself when tapped, each time this receiver gets a broadcast,
 * such as the repeating alarm NotificationUtils schedules. Tapping the notification opens
 * MainActivity.
 */
package org.vv.notification;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;

import java.util.Random;

import org.vv.classify.MainActivity;
import org.vv.classify.R;

public class NotificationReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		initNotification(context,intent);
	}
	/**
	 * Builds and posts one notification. Its id is random from 5000 to 14999: nextInt(10000) gives
	 * 0 to 9999, plus 5000. Repeated posts therefore usually add a new entry rather than replace
	 * an earlier one.
	 */
	private void initNotification(Context context, Intent intent){
		NotificationManagerCompat mNotificationManager = NotificationManagerCompat.from(context);  
        //实例化工具类，并且设置title和内容  
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context);    
        //点击启动程序意图
        Intent i = new Intent(context, MainActivity.class);  
        // Wraps the MainActivity intent so the system can start it on tap after this receiver has
        // returned.
        PendingIntent pi = PendingIntent.getActivity(context, 1, i, 16);  
        //设置标题
        mBuilder.setContentTitle("古诗词分类赏析")  
        //设置内容
        .setContentText("古诗词分类赏析，内容更新，点击打开")  
        //执行pendingintent
        .setContentIntent(pi)
        //在状态栏显示的通知文本提示   
        .setTicker("古诗词分类赏析")
        //设置显示时间
        .setWhen(System.currentTimeMillis())    
        //系统状态栏显示的小图标
        .setSmallIcon(R.drawable.icon) 
        //设置优先级
        .setPriority(NotificationCompat.PRIORITY_DEFAULT)
        //设置消息是否是活动的,false表示消息不会常驻
        .setOngoing(false)  
        //默认方式
        .setDefaults(Notification.DEFAULT_LIGHTS); 
     
        //获取通知消息的信息  
         Notification notification = mBuilder.build();  
         //点击后自动消失  
         notification.flags |= Notification.FLAG_AUTO_CANCEL;  
         //显示通知消息
         mNotificationManager.notify(new Random().nextInt(10000)+5000,notification);  
	}
}
