/*
 * Covers MainActivity's runtime permission flow. A request first shows an explanation dialog, and
 * its OK button starts the system request with code 200. The answer, passed back through
 * onRequestPermissionsResult, reaches Unity as PermissionSuccess or PermissionFailed with the
 * permission name. Messages go to the object named with setUnityGameObjectName, which first
 * replays onInitSuccess. CheckChatPermission only reports whether RECORD_AUDIO is granted.
 */
package com.zaltaza.pk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.pm.PackageManager;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class PermissionTest {

    /** Clicks the explanation dialog's button and answers the system request it starts. */
    private static void answerRequest(MainActivity main, String permission, int grant) {
        // Clicking through the harness runs the click's posted work before the request is read.
        AppHarness.click(((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE));
        ShadowActivity.PermissionsRequest request = shadowOf(main).getLastRequestedPermission();
        assertEquals(200, request.requestCode);
        assertArrayEquals(new String[] {permission}, request.requestedPermissions);
        // The test calls the callback itself with one grant result per requested permission, as
        // the system would after the user answers.
        main.onRequestPermissionsResult(200, request.requestedPermissions, new int[] {grant});
    }

    @Test
    public void chatPermissionFollowsTheGrant() {
        MainActivity main = AppHarness.launch();
        // launch grants only INTERNET, so RECORD_AUDIO starts denied.
        assertFalse(main.CheckChatPermission());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        assertTrue(main.CheckChatPermission());
    }

    @Test
    public void audioRequestExplainsThenAsksAndAnswersUnity() {
        MainActivity main = AppHarness.launch();
        main.setUnityGameObjectName("GameRoot");
        main.RequestAudioPermission();
        assertEquals(Arrays.asList("Permission needed", "Voice chat needs access to the microphone.", "OK"),
                AppHarness.dialogTexts(ShadowDialog.getLatestDialog()));

        answerRequest(main, Manifest.permission.RECORD_AUDIO, PackageManager.PERMISSION_GRANTED);
        // The grant passed to onRequestPermissionsResult is not recorded in the shadow
        // application, so the permission is still missing and the request goes through the dialog
        // again.
        main.RequestAudioPermission();
        answerRequest(main, Manifest.permission.RECORD_AUDIO, PackageManager.PERMISSION_DENIED);
        // onInitSuccess comes first because naming the object replays it.
        assertEquals(Arrays.asList("GameRoot.onInitSuccess({})",
                "GameRoot.PermissionSuccess(android.permission.RECORD_AUDIO)",
                "GameRoot.PermissionFailed(android.permission.RECORD_AUDIO)"), AppHarness.unitySent());
    }

    @Test
    public void shareRequestAsksOnlyWhenThePermissionIsMissing() {
        MainActivity main = AppHarness.launch();
        main.setUnityGameObjectName("GameRoot");
        main.RequestSharePermission();
        assertEquals(Arrays.asList("Permission needed", "Sharing needs access to storage to save the picture.", "OK"),
                AppHarness.dialogTexts(ShadowDialog.getLatestDialog()));
        answerRequest(main, Manifest.permission.WRITE_EXTERNAL_STORAGE, PackageManager.PERMISSION_DENIED);
        // Index 1, because entry 0 is the replayed onInitSuccess.
        assertEquals("GameRoot.PermissionFailed(android.permission.WRITE_EXTERNAL_STORAGE)",
                AppHarness.unitySent().get(1));

        // Remembered so the test can show that the next request opens no new dialog.
        Dialog shown = ShadowDialog.getLatestDialog();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // With the permission already granted there is no dialog, and success is sent at once.
        main.RequestSharePermission();
        assertEquals(shown, ShadowDialog.getLatestDialog());
        assertEquals("GameRoot.PermissionSuccess(android.permission.WRITE_EXTERNAL_STORAGE)",
                AppHarness.unitySent().get(2));
    }
}
