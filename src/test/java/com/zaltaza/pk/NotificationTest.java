/*
 * Walks notifications through their whole life via MainActivity. AddLocalNotification schedules an
 * AlarmManager alarm and stores the fields in the "Notification" SharedPreferences. Firing the
 * alarm's PendingIntent posts a notification whose id is the index. Unregister cancels both the
 * alarm and the notification, and ClearAllLocalNotification removes whatever is shown.
 */
package com.zaltaza.pk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;

import com.zaltaza.notification.LocalPushManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

/**
 * One flow: LocalPushManager keeps its first context and its list for the whole process.
 */
@RunWith(RobolectricTestRunner.class)
public class NotificationTest {

    /**
     * Repeats LocalPushMessage.getPushTimeMillis with ints, giving the expected trigger time
     * independently of the code under test.
     */
    private static long dayOfThisMonthAt(int date, int hour, int min) {
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.DATE, date);
        calendar.set(Calendar.HOUR_OF_DAY, hour);
        calendar.set(Calendar.MINUTE, min);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTimeInMillis();
    }

    /**
     * send delivers the PendingIntent's broadcast; idling runs the receiver that posts the
     * notification.
     */
    private static void fire(ScheduledAlarm alarm) throws PendingIntent.CanceledException {
        alarm.operation.send();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void addedNotificationsAreScheduledSavedShownAndCancelled() throws Exception {
        MainActivity main = AppHarness.launch();
        AlarmManager alarms = (AlarmManager) main.getSystemService(Context.ALARM_SERVICE);
        NotificationManager shown = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);

        main.AddLocalNotification(7, "Daily reward", "Your chest is ready", "12", "20", "30", 1);
        main.AddLocalNotification(8, "Event", "It starts now", "3", "9", "5", 0);
        // Index 7 is already registered, so this call changes nothing: there are still two alarms
        // and the saved title is still "Daily reward".
        main.AddLocalNotification(7, "Changed", "Changed", "1", "1", "1", 0);

        // Ordered by trigger time: the 3rd comes before the 12th.
        List<ScheduledAlarm> scheduled = new ArrayList<>(shadowOf(alarms).getScheduledAlarms());
        Collections.sort(scheduled);
        assertEquals(2, scheduled.size());
        ScheduledAlarm once = scheduled.get(0);
        ScheduledAlarm daily = scheduled.get(1);
        assertEquals(dayOfThisMonthAt(12, 20, 30), daily.getTriggerAtMs());
        // RTC_WAKEUP means a wall-clock time that wakes the device.
        assertEquals(AlarmManager.RTC_WAKEUP, daily.getType());
        // A last argument of 1 gives a daily repeat of 86,400,000 ms; 0 gives a one-shot alarm
        // with interval 0.
        assertEquals(24 * 60 * 60 * 1000L, daily.getIntervalMs());
        assertEquals(dayOfThisMonthAt(3, 9, 5), once.getTriggerAtMs());
        assertEquals(0L, once.getIntervalMs());

        SharedPreferences saved = main.getSharedPreferences("Notification", Context.MODE_PRIVATE);
        // Keys are the index alone or followed by a field name: "7", "7title", "7repeat".
        assertEquals(1, saved.getInt("7", -1));
        assertEquals("Daily reward", saved.getString("7title", ""));
        assertTrue(saved.getBoolean("7repeat", false));

        fire(daily);
        Notification notification = shadowOf(shown).getNotification(7);
        assertEquals("Daily reward", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Your chest is ready", notification.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(R.drawable.notify_icon, notification.getSmallIcon().getResId());
        // Both the notification's channel and the channel created for it use the package name as
        // the id.
        assertEquals(main.getPackageName(), notification.getChannelId());
        assertEquals(main.getPackageName(), shadowOf(shown).getNotificationChannels().get(0).getId());
        assertEquals(MainActivity.class.getName(),
                shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
        assertTrue(shadowOf(notification.contentIntent).isActivityIntent());

        // Unregister cancels both the shown notification 7 and its alarm, leaving only the alarm
        // for the 3rd.
        LocalPushManager.getInstance().Unregister(main, 7);
        assertNull(shadowOf(shown).getNotification(7));
        assertEquals(1, shadowOf(alarms).getScheduledAlarms().size());
        assertEquals(dayOfThisMonthAt(3, 9, 5), shadowOf(alarms).getNextScheduledAlarm().getTriggerAtMs());
        // Once unregistered, the index can be added again.
        main.AddLocalNotification(7, "Again", "Again", "1", "1", "1", 0);
        // The re-added alarm, on the 1st at 01:01, is now the earliest, and the saved title has
        // been overwritten.
        assertEquals(dayOfThisMonthAt(1, 1, 1), shadowOf(alarms).getNextScheduledAlarm().getTriggerAtMs());
        assertEquals("Again", saved.getString("7title", ""));

        // The one-shot alarm still fires; notification 7 was cancelled, so it is the only one
        // shown until everything is cleared.
        fire(once);
        assertEquals(1, shadowOf(shown).size());
        main.ClearAllLocalNotification();
        assertEquals(0, shadowOf(shown).size());
    }
}
