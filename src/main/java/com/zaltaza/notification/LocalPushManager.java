/*
 * Schedules local notifications through AlarmManager and keeps them across restarts. Register
 * records a message in a static in-memory list by index, packs its fields into a broadcast intent
 * for LocalPushReceiver, and sets a one-shot or daily RTC_WAKEUP alarm. It can also persist the
 * message through SharedPreferencesManager. Unregister cancels the alarm, forgets the index and
 * removes any shown notification. LoadAllNotification rebuilds saved messages so the receiver can
 * register them again after boot.
 */
package com.zaltaza.notification;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class LocalPushManager {

	public static final String PUSH_MESSAGES_KEY = "PUSH_MESSAGES_KEY";

	/**
	 * 24 × 60 × 60 × 1000 = 86,400,000 ms, one day, which fits in an int.
	 */
	final static int RepeatInterval = 24 * 60 * 60 * 1000;// 单位毫秒
	/**
	 * Only indices 0 to 9 are read back, so a message saved under index 10 or higher is not
	 * restored after a reboot.
	 */
	final static int LoadNotificationCount = 10;
	/**
	 * Static list of registered indices: a later Register with an index still here does nothing
	 * until Unregister removes it.
	 */
	static private List<LocalPushMessage> notificationList = new ArrayList<LocalPushMessage>();

	/**
	 * Synchronized lazy creation, so concurrent first calls still get one shared instance.
	 */
	private static synchronized LocalPushManager getSyncInstance() {
		if (instance == null) {
			instance = new LocalPushManager();
		}
		return instance;
	}

	public static LocalPushManager getInstance() {
		return getSyncInstance();
	}

	private static LocalPushManager instance;
	/**
	 * The first context given is kept and used for every later Register; contexts passed
	 * afterwards are ignored.
	 */
	private Context mContext;

	private LocalPushManager() {
	}

	public void Register(Context context, LocalPushMessage msg, boolean isSave) {
		if (null == mContext) {
			mContext = context;
		}
		// A duplicate index returns at once: the existing alarm is not replaced and nothing is
		// saved.
		if (positionOf(msg.getIndex()) != -1) {
			return;
		}
		notificationList.add(msg);
		// The extra keys must match what LocalPushReceiver reads back.
		Intent intent = new Intent(mContext, LocalPushReceiver.class);
        intent.putExtra("id", msg.getIndex());

        intent.putExtra("date", msg.getDate());
        intent.putExtra("hour", msg.getHour());
        intent.putExtra("min", msg.getMin());

        intent.putExtra("title", msg.getTitle());
        intent.putExtra("content", msg.getContent());
        intent.putExtra("small_icon", msg.getSmall_icon());
        intent.putExtra("repeat", msg.getRepeat());
        // The index is the request code, so each index gets its own PendingIntent, and
        // FLAG_CANCEL_CURRENT replaces any earlier one for that index.
        PendingIntent pi = PendingIntent.getBroadcast(
                mContext, msg.getIndex(), intent,
                PendingIntent.FLAG_CANCEL_CURRENT);

        AlarmManager am = (AlarmManager) mContext
                .getSystemService(Context.ALARM_SERVICE);
        Log.e("PK", intent.getExtras().toString());
        // A repeating alarm fires first at the push time and then every RepeatInterval after it.
        if (msg.getRepeat()) {
            am.setRepeating(AlarmManager.RTC_WAKEUP, msg.getPushTimeMillis(),
                    RepeatInterval, pi);
        } else {
		    am.set(AlarmManager.RTC_WAKEUP, msg.getPushTimeMillis(), pi);
        }
        
		// The boot restore passes false, so entries already in preferences are not written again.
		if (isSave) {
			this.saveNotification(mContext, msg);
		}
	}

	/**
	 * Extras are ignored when matching intents, so a bare intent with the same request code
	 * matches the registered alarm. Saved preferences stay untouched; disableNotification clears
	 * them.
	 */
	public void Unregister(Context context, int id) {
		PendingIntent sender = PendingIntent.getBroadcast(context, id,
				new Intent(context, LocalPushReceiver.class),
				PendingIntent.FLAG_CANCEL_CURRENT);

		AlarmManager am = (AlarmManager) context
				.getSystemService(Context.ALARM_SERVICE);
		am.cancel(sender);
		int position = positionOf(id);
		if (position != -1) {
			notificationList.remove(position);
		}
		NotificationManager notifyManager = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);
		// The index doubles as the notification id used by LocalPushReceiver.notify.
		notifyManager.cancel(id);
	}

	/**
	 * Where the message with this index stands in notificationList, or -1.
	 */
	private static int positionOf(int index) {
		for (int i = 0; i < notificationList.size(); i++) {
			if (notificationList.get(i).getIndex() == index) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * This clears only the notifications on screen; scheduled alarms keep firing.
	 */
	public void CancleAllNotification(Context context) {
		NotificationManager notifyManager = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);
		notifyManager.cancelAll();
	}

	public void saveNotification(Context context, LocalPushMessage message) {
		SharedPreferencesManager.savePrefs(context, message);
	}

	public void disableNotification(Context context, int index) {
		SharedPreferencesManager.canclePrefs(context, index);
	}

	public List<LocalPushMessage> LoadAllNotification(Context context) {
		List<LocalPushMessage> pushList = new ArrayList<LocalPushMessage>();
		// After a restart nothing has registered yet: the caller's context is kept, as in Register.
		if (null == mContext) {
			mContext = context;
		}
		// This is the same "Notification" file that SharedPreferencesManager writes.
		SharedPreferences pref = mContext.getSharedPreferences("Notification",
				Context.MODE_APPEND);
		for (int i = 0; i < LoadNotificationCount; i++) {
			String index = String.valueOf(i);
			// The flag is 1 after savePrefs and -1 after canclePrefs or when absent. For example,
			// index 3 after canclePrefs reads -1 and is skipped.
			int enable = pref.getInt(index, -1);

			if (enable != -1) {
                LocalPushMessage message = new LocalPushMessage();
                message.setIndex(i);
                message.setTitle(pref.getString(index + "title", ""));
                message.setContent(pref.getString(index + "content", ""));

                message.setDate(pref.getString(index + "date", ""));
                message.setHour(pref.getString(index + "hour", ""));
                message.setMin(pref.getString(index + "min", ""));
                message.setRepeat(pref.getBoolean(index + "repeat", false));
                pushList.add(message);
            }
		}
		return pushList;
	}

}
