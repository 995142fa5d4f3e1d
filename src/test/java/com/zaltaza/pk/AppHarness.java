/*
 * Every pk test reaches MainActivity through launch and reads its effects through unitySent and
 * dialogTexts. settle and click stand in for the host's event loop by draining the main looper.
 * State kept in one process, such as ShadowLog entries, granted permissions and the Facebook SDK's
 * initialized flag, is left as it is, so callers clear or filter it themselves.
 */
package com.zaltaza.pk;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.facebook.FacebookSdk;
import com.facebook.internal.FacebookInitProvider;
import com.unity3d.player.UnityPlayer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Does the host's part around the app under Robolectric: Android's steps that Robolectric leaves
 * out (the Facebook init provider, the INTERNET grant), the launch through SplashActivity, and
 * reading what Unity is sent and what a dialog shows.
 */
final class AppHarness {

    private AppHarness() {
    }

    /** Launches SplashActivity and starts the activity that it opens. */
    static MainActivity launch() {
        // The guard keeps a second launch in the same process from setting up the provider again.
        if (!FacebookSdk.isInitialized()) {
            Robolectric.setupContentProvider(FacebookInitProvider.class, "com.zaltaza.pk.FacebookInitProvider");
        }
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.INTERNET);
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // MainActivity is built from the very intent the splash started, so whatever the splash
        // put in that intent reaches MainActivity.
        Intent next = shadowOf(splash).getNextStartedActivity();
        return (MainActivity) Robolectric.buildActivity(MainActivity.class, next).setup().get();
    }

    /** Every message sent to Unity so far, as "object.method(message)". */
    static List<String> unitySent() {
        List<String> sent = new ArrayList<>();
        // Each entry is kept exactly as logged, for example "GameRoot.onInitSuccess({})". Anything
        // logged before a ShadowLog.clear is gone.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(UnityPlayer.TAG)) {
            sent.add(item.msg);
        }
        return sent;
    }

    /** Runs what is posted to the main thread until done, giving background work up to maxMillis. */
    static void settle(long maxMillis, BooleanSupplier done) throws InterruptedException {
        // The do-while always drains at least once, so settle(0, () -> true) is a single drain.
        // With done always false, as AppStart passes, it spends the whole maxMillis in 20 ms
        // steps.
        long end = System.currentTimeMillis() + maxMillis;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) {
                return;
            }
            // The pause lets background threads post their results before the next drain.
            Thread.sleep(20);
        } while (System.currentTimeMillis() < end);
    }

    /** Clicks a view and runs what the click posts, as a tap does. */
    static void click(View view) {
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The texts a dialog shows: title, message and buttons. */
    static List<String> dialogTexts(Dialog dialog) {
        List<String> texts = new ArrayList<>();
        collectTexts(dialog.getWindow().getDecorView(), texts);
        return texts;
    }

    private static void collectTexts(View view, List<String> texts) {
        // A hidden view is skipped together with all its children, and empty TextViews are
        // dropped. The depth-first walk in layout order gives title, message and buttons, as
        // PermissionTest expects.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collectTexts(group.getChildAt(i), texts);
            }
        }
    }
}
