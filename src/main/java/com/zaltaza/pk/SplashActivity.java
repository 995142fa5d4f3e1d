/*
 * Opens MainActivity and finishes itself as soon as it is created. PlayVideo holds a second path:
 * it plays a raw video in a loading layout and moves on when the video ends or fails. onPause and
 * onResume share bShouldResume to restart a video paused along with the activity. The permission
 * helpers follow MainActivity's dialog, request and result steps with request code 1, but each
 * grant opens MainActivity. The dialog button, like a SYSTEM_ALERT_WINDOW result, goes to
 * RequestBasePermission.
 */
package com.zaltaza.pk;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.widget.MediaController;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

public class SplashActivity extends Activity {
    /**
     * Request code matched in onActivityResult; a result carrying it leads to
     * RequestBasePermission.
     */
    public static final int PERMISSION_SYSTEM_ALERT_WINDOW = 24;

    /**
     * Null until PlayVideo finds it, which is why onPause and onResume check it first.
     */
    private CustomVideoView _videoView;
    private MediaController mController;
    private static boolean _playFinish;

    private Activity mActivity;

    /**
     * Set by requestRuntimePermissions and read by onRequestPermissionsResult.
     */
    private PermissionListener mListener;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mActivity = this;
        // Forwards at once; onCreate neither plays the video nor asks for permissions.
        GotoMainActivity();
    }

    void PlayVideo() {
        System.out.println("playing video");
        // 读取视频区域
        int coverLoadinglayoutId = getResources().getIdentifier("cp_loading", "layout", getPackageName());
        int videoViewId = getResources().getIdentifier("quicksdk_Video_loading", "id", getPackageName());
        int splashMovId = getResources().getIdentifier("cp_loading", "raw", getPackageName());

        if (coverLoadinglayoutId == 0 || videoViewId == 0 || splashMovId == 0) {
            GotoMainActivity();
            return;
        }

        setContentView(coverLoadinglayoutId);
        _videoView = findViewById(videoViewId);
        // show() does nothing, so the playback controls never appear, even when the video is
        // touched.
        mController = new MediaController(this) {
            // keep the playback controls hidden
            @Override
            public void show() {
            }
        };
        _videoView.setMediaController(mController);
        mController.hide();
        // 播放开始logo
        Uri uri = Uri.parse("android.resource://" + getPackageName()
                + "/" + splashMovId);
        _videoView.setVideoURI(uri);
        _videoView.start();
        _videoView.requestFocus();

        // video paly finish
        _videoView
                .setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    public void onCompletion(MediaPlayer mediaPlayer) {
                        // Both the end of playback and a playback error lead to MainActivity.
                        GotoMainActivity();
                    }
                });

        // video paly error
        _videoView
                .setOnErrorListener(new MediaPlayer.OnErrorListener() {
                    public boolean onError(MediaPlayer mp, int what, int extra) {
                        GotoMainActivity();
                        return false;
                    }
                });
    }

    @Override
    public void onPause() {
        super.onPause();

        Log.d("pk", "call onPause");
        // Only a video that is actually playing is paused and flagged, so a finished or
        // never-started video is not restarted on resume.
        if (_videoView != null && _videoView.isPlaying()) {
            // 被暂停时
            Log.d("pk", "call mediaPlayer.pause");
            bShouldResume = true;
            _videoView.pause();
        }
    }

    /**
     * True only between a pause made in onPause and the next onResume.
     */
    boolean bShouldResume = false;

    @Override
    public void onResume() {
        super.onResume();
        Log.d("pk", "call onResume");
        if (bShouldResume) {
            if (_videoView != null) {
                // Cleared before restarting, so later resumes do not start the video again unless
                // onPause paused it again.
                bShouldResume = false;
                Log.d("pk", "call mediaPlayer.start");
                _videoView.start();
            }
        }
    }

    public void GotoMainActivity() {
        // 跳转到主界面
        startActivity(new Intent(this, MainActivity.class));
        // finish removes the splash from the back stack, so Back in MainActivity does not return
        // here.
        finish();
    }

    //-----------------------------------------------------------

    /**
     * 第二步 动态申请权限
     *
     * @param permissions
     */
    public void checkPermissions(String[] permissions) {
        Log.e("pk", "check sdk version : " + android.os.Build.VERSION.SDK_INT);
        // 判断版本
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            Log.e("pk", "check sdk version ok");
            requestRuntimePermissions(permissions, new PermissionListener() {
                @Override
                public void granted(String grantPermission) {
                    // Each granted permission opens MainActivity, whether it was already held or
                    // just granted.
                    SplashActivity.this.GotoMainActivity();
                }

                @Override
                public void denied(List<String> denyPermissions) {
                    for (String permission : denyPermissions) {
                    }
                }
            });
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
        if (!permissionList.isEmpty() && permissionList.size() > 0) {
            // Request code 1; onRequestPermissionsResult here does not check the code.
            ActivityCompat.requestPermissions(this, permissionList.toArray
                    (new String[permissionList.size()]), 1);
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

        // Any non-empty result is handled whatever its request code; an empty array reports
        // nothing.
        if (grantResults.length > 0) {
            // 被拒绝的授权集合
            List<String> deniedPermissions = new ArrayList<String>();
            for (int i = 0; i < grantResults.length; i++) {
                if (grantResults[i] == PackageManager.PERMISSION_GRANTED) { // success
                    Log.e("pk", "agree :" + permissions[i]);
                    mListener.granted(permissions[i]);

                } else {
                    // user click denied
                    deniedPermissions.add(permissions[i]);
                }
            }
            if (!deniedPermissions.isEmpty()) { //申请被拒绝
                mListener.denied(deniedPermissions);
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
        // Same non-cancellable dialog as in MainActivity, but its button runs
        // RequestBasePermission instead of checkPermissions.
        new AlertDialog.Builder(context, context.getResources().getIdentifier("Theme.AppCompat.Light.Dialog.Alert", "style", context.getPackageName()))
                .setTitle(title)
                .setCancelable(false)
                .setMessage(message)
                .setPositiveButton(context.getResources().getString(context.getResources().getIdentifier("string_user_permission_dilog_pro_once", "string", context.getPackageName()))
                        , new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        //直接走流程
                        SplashActivity.this.RequestBasePermission();
                    }
                })
                .create().show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only the SYSTEM_ALERT_WINDOW request code goes on to RequestBasePermission; other
        // results stop after the superclass call.
        if (requestCode == PERMISSION_SYSTEM_ALERT_WINDOW)
        {
            RequestBasePermission();
        }
    }

    public void showMessageSecond(Activity context, String title, String message, final String[] ps) {
    }

    //-----------------------------------------------------------
    public interface PermissionListener {
        void granted(String grantPermission);     // 申请权限时已授权

        void denied(List<String> denyPermission);     // 申请权限时被拒绝
    }

    private void RequestBasePermission() {
    }

}
