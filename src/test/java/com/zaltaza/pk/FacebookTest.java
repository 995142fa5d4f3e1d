/*
 * Drives MainActivity's Facebook methods against the SDK under Robolectric and answers the
 * Facebook screens by hand. Each call that opens FacebookActivity is taken off the
 * started-for-result queue and given a result built with the SDK's own LoginClient or
 * NativeProtocol helpers. Each test sets SetFacebookCallback to its own method name, which sent()
 * uses to pick out that test's messages. launch resets the current token and the log, so every
 * test starts logged out with no messages.
 */
package com.zaltaza.pk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.os.Bundle;

import com.facebook.AccessToken;
import com.facebook.AccessTokenSource;
import com.facebook.FacebookException;
import com.facebook.FacebookOperationCanceledException;
import com.facebook.FacebookSdk;
import com.facebook.LoggingBehavior;
import com.facebook.internal.NativeProtocol;
import com.facebook.login.LoginClient;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.rules.TestName;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FacebookTest {

    /**
     * Gives the image-share test real file paths, deleted after each test.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * The current method name doubles as the Unity object name given to SetFacebookCallback.
     */
    @Rule
    public TestName test = new TestName();

    private MainActivity main;

    /** What this test's receiver got: activities of earlier tests in this process still track the token. */
    private List<String> sent() {
        List<String> sent = new ArrayList<>();
        for (String message : AppHarness.unitySent()) {
            // A message such as
            // "shareAnswersSuccessCancelAndFailure.OnFacebookShareCallBack(SHARED SUCCESS)" is
            // kept with the name and dot removed, leaving "OnFacebookShareCallBack(SHARED
            // SUCCESS)".
            if (message.startsWith(test.getMethodName() + ".")) {
                sent.add(message.substring(test.getMethodName().length() + 1));
            }
        }
        return sent;
    }

    @Before
    public void launch() throws Exception {
        main = AppHarness.launch();
        // Clears any token an earlier test left in the SDK. The single settle drain runs what that
        // change posts to the main thread before ShadowLog.clear discards its output.
        AccessToken.setCurrentAccessToken(null);
        AppHarness.settle(0, () -> true);
        ShadowLog.clear();
        // The splash's start of MainActivity is queued among the activities started for a result too.
        while (shadowOf(main).getNextStartedActivityForResult() != null) {
        }
    }

    private static AccessToken token(String token, String userId) {
        // Issued for the SDK's own application id, granting only public_profile, and expiring an
        // hour from now, so the SDK treats it as active.
        return new AccessToken(token, FacebookSdk.getApplicationId(), userId, Arrays.asList("public_profile"),
                null, null, AccessTokenSource.FACEBOOK_APPLICATION_WEB,
                new Date(System.currentTimeMillis() + 3600_000L), new Date(), null);
    }

    /** The Facebook screen the last call started, which must be for the given request code. */
    private IntentForResult facebookScreen(int requestCode) {
        // Consumes the queue entry, so each started screen can be checked only once.
        IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        assertEquals("com.facebook.FacebookActivity", started.intent.getComponent().getClassName());
        assertEquals(requestCode, started.requestCode);
        return started;
    }

    private void answerLogin(int resultCode, String tokenString, String userId) throws Exception {
        // The tests expect login under request code 64206 and share under 64207.
        Intent started = facebookScreen(64206).intent;
        Intent data = null;
        // A null token means a cancel answered with no data. Otherwise the result is built from
        // the request the SDK put into the started intent, so the SDK accepts it as the answer to
        // that request.
        if (tokenString != null) {
            LoginClient.Request request = started.getBundleExtra("com.facebook.LoginFragment:Request")
                    .getParcelable("request");
            data = new Intent().putExtra("com.facebook.LoginFragment:Result",
                    LoginClient.Result.createTokenResult(request, token(tokenString, userId)));
        }
        // receiveResult hands the answer to main's onActivityResult, as returning from the screen
        // would.
        shadowOf(main).receiveResult(started, resultCode, data);
    }

    private void answerShare(Bundle results, FacebookException error) {
        Intent started = facebookScreen(64207).intent;
        // Success is RESULT_OK with the results bundle; any error is RESULT_CANCELED carrying that
        // error.
        shadowOf(main).receiveResult(started, error == null ? Activity.RESULT_OK : Activity.RESULT_CANCELED,
                NativeProtocol.createProtocolResultIntent(started, results, error));
    }

    @Test
    public void loginCancelledAnswersEmptyToTheFirstCallbackName() throws Exception {
        // No callback name is set yet, so the cancelled login reaches no one.
        main.FaceBookLogin();
        answerLogin(Activity.RESULT_CANCELED, null, null);
        assertTrue(sent().isEmpty());

        main.SetFacebookCallback(test.getMethodName());
        // The assertion below expects the answer under the first name, so a later
        // SetFacebookCallback does not replace it.
        main.SetFacebookCallback("Other");
        main.FaceBookLogin();
        answerLogin(Activity.RESULT_CANCELED, null, null);
        assertEquals(Arrays.asList("OnFacebookCallLoginBack()"), sent());
    }

    @Test
    public void loginMakesTheTokenCurrentAndLogOutClearsIt() throws Exception {
        main.SetFacebookCallback(test.getMethodName());
        main.FaceBookLogin();
        answerLogin(Activity.RESULT_OK, "token-1", "user-1");
        // The token-change message arrives asynchronously, so the test waits up to five seconds
        // for both messages.
        AppHarness.settle(5000, () -> sent().size() >= 2);
        assertEquals(Arrays.asList("OnFacebookTokenChanged(token-1)",
                "OnFacebookCallLoginBack()"), sent());
        assertTrue(main.IsFacebookTokenActive());
        assertEquals("token-1", main.GetFacebookTokenId());
        assertEquals("user-1", main.GetFacebookUserId());
        // The token carries no name, so the user name stays empty.
        assertEquals("", main.GetFacebookUserName());

        // With an active token, login opens no screen and answers OnFacebookCallLoginBack
        // directly.
        main.FaceBookLogin();
        assertNull(shadowOf(main).getNextStartedActivityForResult());
        AppHarness.settle(5000, () -> sent().size() >= 3);
        assertEquals("OnFacebookCallLoginBack()", sent().get(2));

        main.FacebookLogOut();
        AppHarness.settle(5000, () -> sent().size() >= 4);
        // Logging out reports the change with an empty token.
        assertEquals("OnFacebookTokenChanged()", sent().get(3));
        assertFalse(main.IsFacebookTokenActive());
        assertEquals("", main.GetFacebookTokenId());
        assertEquals("", main.GetFacebookUserId());
    }

    @Test
    public void shareAnswersSuccessCancelAndFailure() {
        main.SetFacebookCallback(test.getMethodName());
        Bundle posted = new Bundle();
        posted.putString("post_id", "post-1");
        main.FacebookShare();
        answerShare(posted, null);
        main.FacebookShare();
        // A FacebookOperationCanceledException maps to SHARED CANCELED, and any other
        // FacebookException to SHARED FAILURE.
        answerShare(null, new FacebookOperationCanceledException("closed"));
        main.FacebookShare();
        answerShare(null, new FacebookException("failed"));
        assertEquals(Arrays.asList("OnFacebookShareCallBack(SHARED SUCCESS)",
                "OnFacebookShareCallBack(SHARED CANCELED)",
                "OnFacebookShareCallBack(SHARED FAILURE)"), sent());
    }

    @Test
    public void imageShareOpensTheShareScreenOnlyForAFileThatExists() throws Exception {
        main.SetFacebookCallback(test.getMethodName());
        // Image share needs a current token; the settle and clear drop that token's change message
        // so sent() starts empty.
        AccessToken.setCurrentAccessToken(token("token-2", "user-2"));
        AppHarness.settle(0, () -> true);
        ShadowLog.clear();

        // For a path with no file there is no screen and no message.
        main.FacebookImageShare(new File(folder.getRoot(), "missing.png").getPath());
        assertNull(shadowOf(main).getNextStartedActivityForResult());
        assertTrue(sent().isEmpty());

        File image = folder.newFile("shot.png");
        try (FileOutputStream out = new FileOutputStream(image)) {
            // Writes a real 4×4 PNG rather than an empty file.
            Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        main.FacebookImageShare(image.getPath());
        facebookScreen(64207);
    }

    @Test
    public void eventsReachTheLoggerAndABadAmountThrows() {
        // With debug and APP_EVENTS logging on, the SDK logs each event it creates under
        // FacebookSDK.AppEvents, which is how the test sees them.
        FacebookSdk.setIsDebugEnabled(true);
        FacebookSdk.addLoggingBehavior(LoggingBehavior.APP_EVENTS);
        main.LogFacebookCustomEvent("level_up");
        main.LogFacebookPurchaseEvent("0.99", "USD");
        StringBuilder created = new StringBuilder();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("FacebookSDK.AppEvents")) {
            created.append(item.msg).append('\n');
        }
        assertTrue(created.toString().contains("Created app event '{\"_eventName\":\"level_up\""));
        // "0.99" becomes the numeric _valueToSum next to the currency. "lots" cannot be parsed,
        // and the NumberFormatException escapes the call.
        assertTrue(created.toString().contains("\"fb_currency\":\"USD\",\"_valueToSum\":0.99}"));
        assertThrows(NumberFormatException.class, () -> main.LogFacebookPurchaseEvent("lots", "USD"));
    }

    @Test
    public void facebookIsPresentOnlyOnceItsAppIsInstalled() {
        // Presence follows whether the package com.facebook.katana is installed in the shadow
        // package manager.
        assertFalse(main.IsFacebookPresent());
        PackageInfo facebook = new PackageInfo();
        facebook.packageName = "com.facebook.katana";
        shadowOf(main.getPackageManager()).installPackage(facebook);
        assertTrue(main.IsFacebookPresent());
    }
}
