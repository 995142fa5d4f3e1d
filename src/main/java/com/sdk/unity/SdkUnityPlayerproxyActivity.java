/*
 * Acts as the Unity player activity that gates startup on network access and reports the outcome
 * to a Unity game object. On creation it keeps showing a retry-or-quit dialog until a network is
 * found, then marks init as done and sends onInitSuccess. Messages to Unity only go out once Unity
 * has named its receiving object through setUnityGameObjectName. Until then callUnityFunc drops
 * them, so that setter replays the stored init result. The channel hooks return empty or default
 * values for subclasses to override.
 */
package com.sdk.unity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.zaltaza.plugins.Utils;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import org.json.JSONObject;

/**
 * Abstract, so a concrete subclass supplies the real channel hooks; every lifecycle override here
 * just calls super.
 */
public abstract class SdkUnityPlayerproxyActivity extends UnityPlayerActivity implements Handler.Callback {
    public static final String TAG = "PK";
    public Activity mActivity;

    /***************************
     *                                           call unity function
     *
     ****************************/
    private String gameObjectName;

    private static final int MSG_LOGIN = 101;

    private static final int MSG_LOGOUT = 102;

    private static final int MSG_PAY = 103;

    private static final int MSG_EXIT = 104;

    private static final int MSG_ROLEINFO = 105;

    private static final int MSG_EXTEND_FUNC = 106;

    private static final int MSG_ENTERGAME = 1020;

    private static final int MSG_CREATE_ROLE = 1050;

    public static final int ENTER_GAME = 0;

    public static final int ROLE_LEVELUP = 1;

    public static final int CREATE_ROLE = 2;

    /**
     * Set true by doInit and reset by clearInitState; setUnityGameObjectName reads it to choose
     * which init callback to replay.
     */
    private boolean initResult;

    /**
     * Forwarded to Unity as errMsg only when non-empty; otherwise the failure payload is just an
     * empty JSON object.
     */
    private String initErrMsg;

    private static final int INIT_UNDO = 10;

    private static final int INIT_DOING = 11;

    private static final int INIT_DONE = 12;

    private static final int INIT_FAIL = 13;

    /**
     * Built during construction, so it uses the Looper of the thread that creates the activity,
     * with this activity as its callback.
     */
    Handler mHandler = new Handler(this);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Public reference to this activity for other code that needs an Activity.
        mActivity = this;

        // Runs after super.onCreate so the window exists for the dialog and the Unity player is
        // already set up.
        CheckNetworkState();
    }

    /**
     * The dialog cannot be dismissed by back or outside taps, so only its buttons close it. Retry
     * calls this method again, which either shows a fresh dialog or proceeds to doInit. Quit
     * finishes the activity. Texts are looked up by resource name at runtime, and a missing name
     * makes getString throw.
     */
    public void CheckNetworkState() {
        if (!Utils.isNetworkConnected(this)) {
            android.app.AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("").setCancelable(false).setMessage(getResources().getString(getResources().getIdentifier("string_user_check_network", "string",
                    getPackageName())))
                    .setPositiveButton(getResources().getString(getResources().getIdentifier("string_user_check_network_dialog_pro", "string",
                            getPackageName())), new DialogInterface.OnClickListener() {

                        public void onClick(DialogInterface dialog, int which) {
                            CheckNetworkState();
                        }

                    }).setNegativeButton(getResources().getString(getResources().getIdentifier("string_user_check_network_dialog_nag", "string",
                    getPackageName())), new DialogInterface.OnClickListener() {

                public void onClick(DialogInterface dialog, int which) {
                    finish();
                }

            }).show();
        } else {
            doInit();
        }
    }

    public void doInit() {
        // No channel SDK to start here: init is done. Unity is told at once when it has already
        // named its object; otherwise setUnityGameObjectName replays it.
        initResult = true;
        callUnityFunc("onInitSuccess", new JSONObject().toString());
    }

    /**
     * After this, a later setUnityGameObjectName reports onInitFailed with no errMsg.
     */
    private void clearInitState() {
        initResult = false;
        initErrMsg = null;
    }

    /**
     * Default channel values: empty strings, a fixed type code and a no-op request for each
     * action.
     */
    public String getProjectID(){return "";};

    public String getChannelName() {return "";};

    public String getConfigValue(String value) {return "";}

    public int getChannelType() {return 30502;}

    public void requestInit() {};

    public void requestRoleInfo(int sendType, String roleInfo) {};

    public void requestPay(String orderID, String money) {};

    public void requestLogin() {};

    public void requestLogout() {};

    public void requestExit() {};

    public boolean isChannelHasExitDialog() {return false;};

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
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    public void setUnityGameObjectName(String gameObjectName) {
        this.gameObjectName = gameObjectName;

        // 如果在Init的时候回调还没设置好，直接调用回调的话，就要保存之前Init的状态
        if (this.initResult) {
            callUnityFunc("onInitSuccess", new JSONObject().toString());
        } else {
            // Example: with initErrMsg null, Unity gets onInitFailed with "{}"; with "timeout" it
            // gets {"errMsg":"timeout"}.
            JSONObject jsonObj = new JSONObject();
            if (TextUtils.isEmpty(this.initErrMsg)) {
                Log.e("unity.android", "error message -> empty");
            } else {
                Log.e("unity.android", "error message -> " + this.initErrMsg);
                // Any exception from put is ignored, and the payload stays "{}".
                try {
                    jsonObj.put("errMsg", this.initErrMsg);
                } catch (Exception e) {
                }
            }
            callUnityFunc("onInitFailed", jsonObj.toString());
        }
    }

    /**
     * With no object name set, the call is logged and dropped rather than queued. UnitySendMessage
     * targets the object by name and calls the method named by func with msg as its string
     * argument.
     */
    public void callUnityFunc(String func, String msg) {
        if (TextUtils.isEmpty(gameObjectName)) {
            Log.d("unity.support", "gameObjectName is null");
            return;
        }
        UnityPlayer.UnitySendMessage(gameObjectName, func, msg);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
    }

    @Override
    public boolean handleMessage(Message msg) {
        return true;
    }
}
