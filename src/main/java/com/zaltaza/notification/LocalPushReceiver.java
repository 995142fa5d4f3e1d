/*
 * Posts local notifications and restores their schedule after a reboot. On boot completed it
 * reloads the saved messages and registers their alarms again without re-saving them. For alarm
 * broadcasts from LocalPushManager it rebuilds the message from the intent extras and shows a
 * notification that opens MainActivity. On API 26 and later it also creates a channel, with the
 * package name as id and the app name as label.
 */
package com.zaltaza.notification;

import android.app.Notification;
import android.app.Notification.Builder;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import com.zaltaza.pk.MainActivity;

import java.util.List;

public class LocalPushReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		final String action = intent.getAction();
        // Boot broadcast: reschedule and stop, since this intent carries no message extras.
        if (action != null && action.equals(Intent.ACTION_BOOT_COMPLETED)) {
            List<LocalPushMessage> messages = LocalPushManager.getInstance()
                            .LoadAllNotification(context);
            for (LocalPushMessage message : messages) {
                LocalPushManager.getInstance().Register(context, message, false);
            }
            return;
        }

        Bundle extras = intent.getExtras();
        // With no extras there is no message to show.
        if (extras == null) {
            return;
        }

        // The fields are read back under the same keys that Register wrote.
        LocalPushMessage message = new LocalPushMessage(extras.getInt("id"),
                extras.getString("title"), extras.getString("content"),
                extras.getString("date"), extras.getString("hour"),
                extras.getString("min"), 1, extras.getInt("small_icon"),
                extras.getBoolean("repeat"));

        Log.i("PK", message.toString());
        // From API 26 the notification names the channel created below, or the system drops it.
        Builder mBuilder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? new Builder(context, context.getPackageName()) : new Builder(context);
        mBuilder.setWhen(System.currentTimeMillis());
        mBuilder.setSmallIcon(message.getSmall_icon());
        // 点击开启MainActivity
        PendingIntent resultPendingIntent = PendingIntent.getActivity(context,
                0, new Intent(context, MainActivity.class), 0);

        mBuilder.setContentIntent(resultPendingIntent);
        mBuilder.setContentTitle(message.getTitle());
        mBuilder.setContentText(message.getContent());
        // Tapping the notification removes it.
        mBuilder.setAutoCancel(true);
        mBuilder.setTicker(message.getContent());
        mBuilder.setDefaults(Notification.DEFAULT_VIBRATE);
        Notification notification = mBuilder.build();
        // 适配 Android 8.0 通知渠道
        // 获取字符串资源后创建
        NotificationManager mNotificationManager = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);
        int stringId = context.getResources().getIdentifier("app_name",
                "string", context.getPackageName());
        // Creating an already existing channel id does not make a second channel, so this runs on
        // every notification.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel(
                    context.getPackageName(), context.getString(stringId),
                    NotificationManager.IMPORTANCE_DEFAULT);
            mNotificationManager.createNotificationChannel(notificationChannel);
        }

        // Using the index as the id means a later alarm for that index replaces the shown
        // notification, and Unregister can cancel it by the same id.
        mNotificationManager.notify(message.getIndex(), notification);
	}

}
