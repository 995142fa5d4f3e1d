/*
 * Hosts the Unity player and exposes public methods for crash reporting, the Facebook SDK, local
 * notifications and runtime permissions. onCreate starts Bugly and then FacebookOnCreate, which
 * builds the shared CallbackManager; login and share results reach it only through
 * onActivityResult. Facebook outcomes go back to Unity only through facebookCallBack, so events
 * before SetFacebookCallback are dropped. A login resolves through RequestFaceBookGraph, which
 * caches the profile for GetFacebookUserName. Permission requests run from the dialog to
 * checkPermissions to requestRuntimePermissions, with mListener holding the handler until
 * onRequestPermissionsResult reports each permission through callUnityFunc.
 */
package com.zaltaza.pk;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.facebook.AccessToken;
import com.facebook.AccessTokenTracker;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.appevents.AppEventsLogger;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.model.SharePhoto;
import com.facebook.share.model.SharePhotoContent;
import com.facebook.share.widget.ShareDialog;
import com.sdk.unity.SDKConstants;
import com.sdk.unity.SdkUnityPlayerproxyActivity;
import com.zaltaza.notification.LocalPushManager;
import com.zaltaza.notification.LocalPushMessage;
import com.tencent.bugly.crashreport.CrashReport;
import com.unity3d.player.UnityPlayer;

import java.io.FileInputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Currency;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends SdkUnityPlayerproxyActivity {

    /**
     * Set to this in onCreate; RequestAudioPermission and RequestSharePermission use it to reach
     * the UI thread and as the dialog context.
     */
    private Activity mActivity;

    private static final String BLOC_NAME_QUESTION = "activity";
    private static final String BLOC_NAME_PRAY = "pray";
    private static final String BLOC_NAME_CLUB = "club";
    private static final String BLOC_NAME_TACTIC = "tactic";
    private static final String BLOC_NAME_SPREAD = "spread";

    private static final int BLOC_TYPE_SPREAD = 0;
    private static final int BLOC_TYPE_CLUB = 1;
    private static final int BLOC_TYPE_TACTIC = 2;
    private static final int BLOC_TYPE_PRAY = 3;
    private static final int BLOC_TYPE_QUESTION = 4;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The superclass onCreate always receives a Bundle: an empty one on a fresh launch, never
        // null.
        if (savedInstanceState == null) {
            savedInstanceState = new Bundle();
        }
        super.onCreate(savedInstanceState);
        mActivity = this;

        // Crash reporting is started before the Facebook setup below, so that setup already runs
        // with reporting active.
        InitBugly();

        FacebookOnCreate();
    }

    public void InitBDC() {
    }

    public void SetBlocListener() {
    }

    void InitBugly(){
        CrashReport.initCrashReport(getApplicationContext(), SDKConstants.BUGLY_KEY, false);
    }

    // bdc
    public String GetDeviceID() {
        // Returns an empty string on every call.
        return "";
    }

    public void OnBlocShowActivity(int type) {
    }

    private void OnBlocShowSpread() {
    }

    private void OnBlocShowClub() {
    }

    private void OnBlocShowTactic() {
    }

    private void OnBlocShowPray() {
    }

    private void OnBlocShowQuestion() {
    }

    public boolean GetBlocCloseStatus(String blocName) {
        // Returns true for any blocName, null included.
        return true;
    }

    public void BDCRecordAction(String eventLog) {
    }

    public void NeedShowPhoneFloat(boolean bShow) {
    }

    // Facebook==============================================================================================
    CallbackManager facebookCallbackManager;
    /**
     * The dialog registers its result callback on facebookCallbackManager, so share outcomes, like
     * login outcomes, arrive only after onActivityResult forwards to that manager.
     */
    ShareDialog facebookShareDialog;
    private AccessTokenTracker facebookAccessTokenTracker;

    /**
     * Null until SetFacebookCallback runs; every Facebook callback checks it, so login, token and
     * share events that happen earlier reach no Unity object.
     */
    private UnityPlayerCallBack facebookCallBack;

    /**
     * Cached /me response holding id and name; it is null before the first graph request completes
     * and is reset to null when one fails.
     */
    JSONObject facebookGraph;
    /**
     * Created at the end of FacebookOnCreate; both LogFacebook methods dereference it, so they
     * need onCreate to have run.
     */
    AppEventsLogger facebookLogger;

    public void FacebookOnCreate() {
        Log.i("fb", "FacebookOnCreate");
        // One manager serves both the login callback and the share dialog below, so it must exist
        // before either of them registers.
        facebookCallbackManager = CallbackManager.Factory.create();

        LoginManager.getInstance().registerCallback(facebookCallbackManager,
                new FacebookCallback<LoginResult>() {
                    @Override
                    public void onSuccess(LoginResult loginResult) {
                        Log.i("fb", "LoginResult onSuccess");
                        // A successful login does not notify Unity itself; the graph request sends
                        // OnFacebookCallLoginBack once the profile arrives.
                        RequestFaceBookGraph();
                    }

                    @Override
                    public void onCancel() {
                        Log.i("fb", "LoginResult onCancel");
                        // Cancel and error both send an empty string, the same value a failed
                        // graph request sends, so Unity cannot tell these outcomes apart by the
                        // message.
                        if (facebookCallBack != null)
                            facebookCallBack.invoke("OnFacebookCallLoginBack", "");
                    }

                    @Override
                    public void onError(FacebookException exception) {
                        Log.i("fb", "LoginResult " + exception.toString());
                        if (facebookCallBack != null)
                            facebookCallBack.invoke("OnFacebookCallLoginBack", "");
                    }
                });

        // Started here and stopped in onDestroy. It reports the new token string, or an empty
        // string when the token goes away, as after FacebookLogOut.
        facebookAccessTokenTracker = new AccessTokenTracker() {
            @Override
            protected void onCurrentAccessTokenChanged(AccessToken oldAccessToken, AccessToken currentAccessToken) {
                // Without braces the if/else below is the whole body of this check, so nothing is
                // logged or sent while no callback is set.
                if (facebookCallBack != null)
                    if (currentAccessToken == null) {
                        Log.i("fb", "onTokenChanged NULL");
                        facebookCallBack.invoke("OnFacebookTokenChanged", "");
                    } else {
                        Log.i("fb", "onTokenChanged: " + currentAccessToken.getToken());
                        facebookCallBack.invoke("OnFacebookTokenChanged", currentAccessToken.getToken());
                    }
            }
        };
        facebookAccessTokenTracker.startTracking();

        facebookShareDialog = new ShareDialog(this);
        // Maps the three share outcomes to fixed strings sent to OnFacebookShareCallBack.
        facebookShareDialog.registerCallback(facebookCallbackManager, new FacebookCallback<Sharer.Result>() {

            @Override
            public void onSuccess(Sharer.Result result) {
                Log.i("fb", "share onSuccess：" + result.toString());
                if (facebookCallBack != null)
                    facebookCallBack.invoke("OnFacebookShareCallBack", "SHARED SUCCESS");
            }

            @Override
            public void onError(FacebookException error) {
                Log.i("fb", "share onError: " + error.toString());
                if (facebookCallBack != null)
                    facebookCallBack.invoke("OnFacebookShareCallBack", "SHARED FAILURE");
            }

            @Override
            public void onCancel() {
                Log.i("fb", "share onCancel");
                if (facebookCallBack != null)
                    facebookCallBack.invoke("OnFacebookShareCallBack", "SHARED CANCELED");
            }
        });

        facebookLogger = AppEventsLogger.newLogger(getApplicationContext());
    }

    public void SetFacebookCallback(String callback) {
        // Only the first call takes effect: after SetFacebookCallback("A"), a later
        // SetFacebookCallback("B") still sends to object A.
        if (facebookCallBack == null) {
            facebookCallBack = new UnityPlayerCallBack(callback);
        }
    }

    public String GetFacebookUserName()
    {
      // Needs both an active token and a cached profile. A missing "name" key throws
      // JSONException, which also yields an empty string.
      if (IsFacebookTokenActive() && facebookGraph != null) {
        try {
          return facebookGraph.getString("name");
        } catch (JSONException e) {
          e.printStackTrace();
          return "";
        }
      } else {
        return "";
      }
    }

    void RequestFaceBookGraph() {
        Log.i("fb", "start request FaceBookGraph");
        // Runs asynchronously, so this method returns before facebookGraph is set. The callback
        // replaces any earlier cached profile, so GetFacebookUserName follows the latest request.
        GraphRequest request = GraphRequest.newMeRequest(
                AccessToken.getCurrentAccessToken(),
                new GraphRequest.GraphJSONObjectCallback() {
                    @Override
                    public void onCompleted(
                            JSONObject object,
                            GraphResponse response) {
                        facebookGraph = object;

                        if (facebookCallBack != null)
                            // facebook登录时需要通知
                            if (facebookGraph == null) {
                                facebookCallBack.invoke("OnFacebookCallLoginBack", "");
                            } else {
                                // Sends the user id from the current access token, not the id
                                // field of the graph response.
                                facebookCallBack.invoke("OnFacebookCallLoginBack", GetFacebookUserId());
                            }
                    }
                });

        Bundle parameters = new Bundle();
        parameters.putString("fields", "id,name");
        request.setParameters(parameters);
        request.executeAsync();
    }

    public void FaceBookLogin() {
        // With a live token the login screen is skipped and only the profile is fetched again;
        // otherwise the login success callback starts the same fetch.
        if (IsFacebookTokenActive()) {
            RequestFaceBookGraph();
        } else {
            FacebookLogInWithReadPermissions();
        }
    }

    void FacebookLogInWithReadPermissions() {
        // Only public_profile is requested; the outcome comes back through onActivityResult to
        // facebookCallbackManager.
        LoginManager.getInstance().logInWithReadPermissions(this, Arrays.asList("public_profile"));
        Log.i("fb", "FacebookLogInWithReadPermissions");
    }

    public boolean IsFacebookTokenActive() {
        // Boxed so it can be logged with toString; the return unboxes it.
        Boolean bHasToken = AccessToken.isCurrentAccessTokenActive();
        Log.i("fb", "IsFacebookLogIn" + bHasToken.toString());
        return bHasToken;
    }

    public void FacebookLogOut() {
        Log.i("fb", "FacebookLogOut");
        LoginManager.getInstance().logOut();
    }

    public String GetFacebookTokenId() {
        AccessToken token = AccessToken.getCurrentAccessToken();
        // Returns an empty string when there is no current token, the same as GetFacebookUserId.
        if (token != null) {
            return token.getToken();
        } else {
            return "";
        }
    }

    public String GetFacebookUserId() {
        AccessToken token = AccessToken.getCurrentAccessToken();
        if (token != null) {
            return token.getUserId();
        } else {
            return "";
        }
    }

    public void FacebookShare() {
        // When the dialog cannot show link content, nothing happens and no share callback reaches
        // Unity.
        if (ShareDialog.canShow(ShareLinkContent.class)) {
            ShareLinkContent linkContent = new ShareLinkContent.Builder()
                    .setContentUrl(Uri.parse("http://developers.facebook.com/android"))
                    .build();

            facebookShareDialog.show(linkContent);
        }
    }

    public void FacebookImageShare(String path) {
        try {
            if (ShareDialog.canShow(SharePhotoContent.class)) {
                // path must name a readable image file. An IOException, such as a missing file, is
                // printed and no dialog is shown.
                FileInputStream fis = new FileInputStream(path);
                Bitmap bitmap = BitmapFactory.decodeStream(fis);
                // Closed after decoding because the Bitmap already holds the pixels.
                fis.close();
                SharePhoto photo = new SharePhoto.Builder()
                        .setBitmap(bitmap)
                        .build();
                SharePhotoContent content = new SharePhotoContent.Builder()
                        .addPhoto(photo)
                        .build();

                facebookShareDialog.show(content);

            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public void LogFacebookCustomEvent(String event) {
        Log.i("fb", "LogFacebookCustomEvent: " + event);
        facebookLogger.logEvent(event);
    }

    public void LogFacebookPurchaseEvent(String num, String currencyCode) {
        Log.i("fb", "LogFacebookPurchaseEvent: num=" + num + ", currency=" + currencyCode);
        // Both strings are parsed strictly, e.g. num "4.99" with currencyCode "USD". A malformed
        // amount throws NumberFormatException and an unknown code throws IllegalArgumentException;
        // neither is caught here.
        BigDecimal numBigDecimal = new BigDecimal(num);
        Currency currency = Currency.getInstance(currencyCode);
        facebookLogger.logPurchase(numBigDecimal, currency);
    }

    public boolean IsFacebookPresent() {
        Log.d("Debug", "Start Check Facebook Is Present!");
        // Uses UnityPlayer.currentActivity rather than this activity for the package lookup.
        Activity activity = UnityPlayer.currentActivity;
        try {
            // Finding the Facebook app package means present. MATCH_UNINSTALLED_PACKAGES also
            // accepts a package uninstalled with its data kept. Any exception, usually
            // NameNotFoundException, means absent.
            activity.getPackageManager().getApplicationInfo("com.facebook.katana", PackageManager.MATCH_UNINSTALLED_PACKAGES);
            Log.d("Debug", "Facebook Is Present!");
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            Log.d("Debug", "Facebook Is Not Present!");
        }
        return false;
    }

    // ========end facebook==================================================

    /**
     * share data
     */
    public void share(int appid, String iconPath, String title, String msg, String playUrl) {

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The login and share callbacks registered in FacebookOnCreate fire only because every
        // result is forwarded to facebookCallbackManager after this call.
        super.onActivityResult(requestCode, resultCode, data);
        // facebook result
        facebookCallbackManager.onActivityResult(requestCode, resultCode, data);
    }

    public void AddLocalNotification(int id, String title, String content, String day, String hour, String min,
            int repeat) {
        // 推送消息
        ApplicationInfo appInfo = null;
        try {
            // A missing package info is ignored. icon then falls back to the drawable named
            // notify_icon, and to 0 if that is absent too.
            appInfo = getPackageManager()
                    .getApplicationInfo(getPackageName(),
                            PackageManager.GET_META_DATA);
        } catch (PackageManager.NameNotFoundException e) {
        }
        int appIcon = appInfo != null ? appInfo.icon : 0;
        int icon = appIcon != 0 ? appIcon : getResources().getIdentifier(
                "notify_icon", "drawable", getPackageName());

        LocalPushMessage msg = new LocalPushMessage();
        msg.setIndex(id);
        msg.setTitle(title);
        msg.setContent(content);
        // day, hour and min are stored as the strings received, without parsing here.
        msg.setDate(day);
        msg.setHour(hour);
        msg.setMin(min);
        // Ring is fixed at 1. Repeat is true only when the argument is exactly 1, so 0 or 2 give a
        // non-repeating message.
        msg.setRing(1);
        msg.setRepeat(repeat ==1);
        msg.setSmall_icon(icon);
        LocalPushManager manager = LocalPushManager.getInstance();
        manager.Register(this, msg,true);

    }

    public void ClearAllLocalNotification() {
        LocalPushManager manager = LocalPushManager.getInstance();
        manager.CancleAllNotification(this);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with startTracking in FacebookOnCreate, so the tracker stops receiving token
        // changes once the activity is destroyed.
        facebookAccessTokenTracker.stopTracking();
    }

    // 用户授权相关
    // 检测麦克风权限
    public boolean CheckChatPermission() {
        // True only when RECORD_AUDIO is already granted; it never prompts.
        return ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) == PackageManager
                .PERMISSION_GRANTED;
    }


    public void RequestAudioPermission() {
        // Runs on the UI thread because it may build a dialog. If the permission is already
        // granted nothing is sent to Unity, unlike RequestSharePermission.
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                final String[] permissions = {Manifest.permission.RECORD_AUDIO};

                if (ContextCompat.checkSelfPermission(MainActivity.this.mActivity, permissions[0]) != PackageManager.PERMISSION_GRANTED) {
                    // Title and text are looked up by name among the app's strings. A missing name
                    // gives id 0, and getString then throws Resources.NotFoundException.
                    showMessageFirst(MainActivity.this.mActivity, getResources().getString(getResources().getIdentifier("string_user_permission_tips", "string", MainActivity.this.mActivity.getPackageName())),
                            getResources().getString(getResources().getIdentifier(  "string_user_permission_tips_content_record_audio", "string", MainActivity.this.mActivity.getPackageName())),permissions);
                }
            }
        });
    }

    public void RequestSharePermission()
    {
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                final String[] permissions = {Manifest.permission.WRITE_EXTERNAL_STORAGE};

                if (ContextCompat.checkSelfPermission(MainActivity.this.mActivity, permissions[0]) != PackageManager.PERMISSION_GRANTED) {
                    showMessageFirst(MainActivity.this.mActivity,getResources().getString(getResources().getIdentifier("string_user_permission_tips", "string", MainActivity.this.mActivity.getPackageName())),
                            getResources().getString(getResources().getIdentifier(  "string_user_permission_tips_share", "string", MainActivity.this.mActivity.getPackageName())),permissions);
                }
                else {
                    // Already granted: reports success at once, with no dialog.
                    callUnityFunc("PermissionSuccess",permissions[0]);
                }
            }
        });
    }

    ///////////////////////////////////////////////////////////////////
    // 权限获取
    ///////////////////////////////////////////////////////////////////
    // 授权监听器
    public interface PermissionListener {
        void granted(String grantPermission);     // 申请权限时已授权

        void denied(List<String> denyPermission);     // 申请权限时被拒绝
    }

    //申请权限回调
    private PermissionListener mListener;

    /**
     * 第二步 动态申请权限
     *
     * @param permissions
     */
    public void checkPermissions(String[] permissions) {
        // Below Android 6.0 permissions are granted at install, so it reports PermissionSuccess
        // for WRITE_EXTERNAL_STORAGE whatever array was passed.
        Log.e("pk", "check sdk version : " + android.os.Build.VERSION.SDK_INT);
        // 判断版本
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            Log.e("pk", "check sdk version ok");
            // Each granted permission sends its own PermissionSuccess, and each denied one its own
            // PermissionFailed, with the permission name as the message.
            requestRuntimePermissions(permissions, new PermissionListener() {
                @Override
                public void granted(String grantPermission) {
                    callUnityFunc("PermissionSuccess",grantPermission);
                }

                @Override
                public void denied(List<String> denyPermissions) {
                    for (String permission : denyPermissions) {
                        // user click denied
                        callUnityFunc("PermissionFailed",permission);
                    }
                }
            });
        } else {
            callUnityFunc("PermissionSuccess", Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
    }

    /**
     * 开启授权申请
     *
     * @param requestPermissions 要申请的授权数组
     * @param pl                 申请回调
     */
    public void requestRuntimePermissions(String[] requestPermissions, PermissionListener pl) {
        // 设置回调
        this.mListener = pl;
        // mListener is set first because it is called here for permissions already held and later
        // in onRequestPermissionsResult. E.g. with RECORD_AUDIO held and WRITE_EXTERNAL_STORAGE
        // not, granted(RECORD_AUDIO) fires now and only the second is requested.
        List<String> permissionList = new ArrayList<String>();
        // 遍历申请的授权
        for (String permission : requestPermissions) {
            // 判断是否授权，没有授权则申请
            if (ContextCompat.checkSelfPermission(this, permission)
                    != PackageManager.PERMISSION_GRANTED) {
                Log.e("pk", "no get permission: " + permission);
                permissionList.add(permission);
            } else {
                //已授权
                mListener.granted(permission);
            }
        }
        Log.e("pk", "request permission");
        // 如果集合不为空，则开启授权申请
        Log.e("pk", "permissionList:" + permissionList);
        // When every permission is already held, no system prompt appears and only granted
        // callbacks have run.
        if (!permissionList.isEmpty() && permissionList.size() > 0) {
            // Request code 200 is the value onRequestPermissionsResult checks before handling the
            // result.
            ActivityCompat.requestPermissions(this, permissionList.toArray
                    (new String[permissionList.size()]), 200);
        }
    }

    /**
     * 第三步 申请结果的回调
     *
     * @param requestCode
     * @param permissions
     * @param grantResults
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        Log.e("pk", "result :" + grantResults);
        Log.e("pk", "requestCode :" + requestCode);

        if (requestCode == 200) {
            // An empty result array, which Android delivers when the request is interrupted,
            // produces no callback at all.
            if (grantResults.length > 0) {
                // 被拒绝的授权集合
                List<String> deniedPermissions = new ArrayList<String>();
                // permissions and grantResults are index-aligned. Grants are reported one by one
                // during the loop, while denials are collected and passed to denied in a single
                // call afterwards.
                for (int i = 0; i < grantResults.length; i++) {
                    if (grantResults[i] == PackageManager.PERMISSION_GRANTED) { // success
                        Log.e("pk", "agree :" + permissions[i]);
                        mListener.granted(permissions[i]);
                    } else {
                        deniedPermissions.add(permissions[i]);
                    }
                }
                if (!deniedPermissions.isEmpty()) { //申请被拒绝
                    if (mListener != null) {
                        mListener.denied(deniedPermissions);
                    }
                }
            }
        }
    }

    /**
     * 第一步 弹出确认对话框
     *
     * @param context
     * @param title
     * @param message
     * @param ps
     */
    public void showMessageFirst(final Activity context, String title, String message, final String[] ps) {
        // The theme id is resolved by name in the app package; an id of 0 leaves the builder on
        // the context's default dialog theme. The dialog cannot be cancelled, so only its single
        // button, which runs checkPermissions with ps, closes it.
        new AlertDialog.Builder(context, context.getResources().getIdentifier("Theme.AppCompat.Light.Dialog.Alert", "style", context.getPackageName()))
                .setTitle(title)
                .setCancelable(false)
                .setMessage(message)
                .setPositiveButton(context.getResources().getString(context.getResources().getIdentifier("string_user_permission_dilog_pro_once", "string", context.getPackageName()))
                        , new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        checkPermissions(ps);
                    }
                })
                .create().show();
    }

}
