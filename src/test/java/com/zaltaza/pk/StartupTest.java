/*
 * Tests MainActivity's start-up network check and MResource's lookup by name. Online, init reports
 * onInitSuccess, but only once Unity names its GameObject. Messages sent before that are dropped,
 * and the result is replayed on setUnityGameObjectName. Offline, onInitFailed is reported and a
 * non-cancelable Retry/Quit dialog appears; Retry checks again, showing a fresh dialog while still
 * offline, and Quit finishes the activity.
 */
package com.zaltaza.pk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowConnectivityManager;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class StartupTest {

    private static ConnectivityManager connectivity() {
        return (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    private static ShadowConnectivityManager network() {
        return shadowOf(connectivity());
    }

    @Test
    public void onlineInitSucceedsAndIsReplayedOnceUnityNamesItsObject() {
        MainActivity main = AppHarness.launch();
        // With no object name the message is dropped, not queued; it never shows up after the name
        // is set.
        main.callUnityFunc("dropped", "");
        assertTrue(AppHarness.unitySent().isEmpty());

        main.setUnityGameObjectName("GameRoot");
        assertEquals(Arrays.asList("GameRoot.onInitSuccess({})"), AppHarness.unitySent());
    }

    @Test
    public void offlineDialogRetriesUntilOnlineThenInits() {
        // Saved before going offline so the same connected network can be restored later.
        NetworkInfo online = connectivity().getActiveNetworkInfo();
        network().setActiveNetworkInfo(null);
        MainActivity main = AppHarness.launch();
        main.setUnityGameObjectName("GameRoot");
        assertEquals(Arrays.asList("GameRoot.onInitFailed({})"), AppHarness.unitySent());

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertFalse(shadowOf(dialog).isCancelable());
        assertEquals("No network connection. Please check your network and try again.",
                shadowOf(dialog).getMessage().toString());
        assertEquals("Retry", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        assertEquals("Quit", dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());

        AppHarness.click(dialog.getButton(DialogInterface.BUTTON_POSITIVE));
        AlertDialog again = ShadowAlertDialog.getLatestAlertDialog();
        // Retry while still offline shows a new dialog instead of reusing the old one, and sends
        // Unity nothing more.
        assertNotSame(dialog, again);
        assertTrue(again.isShowing());
        assertEquals(1, AppHarness.unitySent().size());

        network().setActiveNetworkInfo(online);
        AppHarness.click(again.getButton(DialogInterface.BUTTON_POSITIVE));
        // Once online, Retry reports onInitSuccess and the activity stays open.
        assertEquals("GameRoot.onInitSuccess({})", AppHarness.unitySent().get(1));
        assertFalse(main.isFinishing());
    }

    @Test
    public void offlineDialogDeclinedFinishesTheActivity() {
        network().setActiveNetworkInfo(null);
        MainActivity main = AppHarness.launch();
        AppHarness.click(ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE));
        assertTrue(main.isFinishing());
    }

    @Test
    public void resourceIdsAreFoundByNameThroughR() {
        Context app = RuntimeEnvironment.getApplication();
        assertEquals(R.string.app_name, MResource.getIdByName(app, "string", "app_name"));
        // An unknown name or type yields 0 rather than an exception.
        assertEquals(0, MResource.getIdByName(app, "string", "no_such_string"));
        assertEquals(0, MResource.getIdByName(app, "no_such_type", "app_name"));
    }
}
