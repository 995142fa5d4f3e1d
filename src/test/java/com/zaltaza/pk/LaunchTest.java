/*
 * Checks the start order. SplashActivity must start MainActivity and finish itself, and
 * MainActivity must stay open with CrashReport's app id equal to SDKConstants.BUGLY_KEY. The
 * splash is first built directly, without the harness, just to read the intent it starts.
 */
package com.zaltaza.pk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.sdk.unity.SDKConstants;
import com.tencent.bugly.crashreport.CrashReport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    @Test
    public void splashOpensMainActivityWhichStartsWithBugly() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.isFinishing());

        // launch builds a fresh splash, then MainActivity from that splash's intent.
        MainActivity main = AppHarness.launch();
        assertFalse(main.isFinishing());
        assertEquals(SDKConstants.BUGLY_KEY, CrashReport.getAppID());
    }
}
