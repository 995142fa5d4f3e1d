/*
 * Checks that the boot broadcast alone re-creates alarms for saved notifications. Three messages
 * are saved through LocalPushManager and one is disabled, then ACTION_BOOT_COMPLETED is sent and
 * the looper drained. Exactly the two enabled ones must be scheduled, each carrying its index and
 * title as extras, due at the saved day and time, and repeating daily only when saved with repeat.
 */
package com.zaltaza.notification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

import java.util.List;

/**
 * A fresh process (surefire forks one per test class): nothing has been registered before the
 * boot broadcast arrives.
 */
@RunWith(RobolectricTestRunner.class)
public class BootTest {

    /**
     * Every message is due on the 5th at 08:15 whatever its title, so the expected trigger time
     * can be rebuilt from a message with the same index and an empty title.
     */
    private static LocalPushMessage saved(int index, String title, boolean repeat) {
        return new LocalPushMessage(index, title, title + " text", "5", "8", "15", 1, 0, repeat);
    }

    @Test
    public void bootReschedulesSavedNotificationsButNotDisabledOnes() {
        Application app = RuntimeEnvironment.getApplication();
        LocalPushManager manager = LocalPushManager.getInstance();
        manager.saveNotification(app, saved(2, "Daily", true));
        manager.saveNotification(app, saved(4, "Once", false));
        manager.saveNotification(app, saved(6, "Off", false));
        manager.disableNotification(app, 6);

        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // sendBroadcast only queues delivery; idling the main looper runs the receiver before the
        // alarms are read.
        shadowOf(Looper.getMainLooper()).idle();

        List<ScheduledAlarm> alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE))
                .getScheduledAlarms();
        assertEquals(2, alarms.size());
        for (ScheduledAlarm alarm : alarms) {
            Intent intent = shadowOf(alarm.operation).getSavedIntent();
            int index = intent.getIntExtra("id", -1);
            assertTrue(index == 2 || index == 4);
            assertEquals(index == 2 ? "Daily" : "Once", intent.getStringExtra("title"));
            assertEquals(saved(index, "", false).getPushTimeMillis(), alarm.getTriggerAtMs());
            // 24 * 60 * 60 * 1000 = 86,400,000 ms is a daily repeat; a one-shot alarm reports an
            // interval of 0.
            assertEquals(index == 2 ? 24 * 60 * 60 * 1000L : 0L, alarm.getIntervalMs());
        }
    }
}
