// Stand-in for the Unity engine's UnityPlayer, which can't be had here. It is not the engine: it
// keeps Unity's current activity and logs each message the Java side sends to a Unity object.
package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

/**
 * Only logs messages, unlike Unity, which calls the named object's method.
 */
public class UnityPlayer {
    /** Tag of every line UnitySendMessage logs. */
    public static final String TAG = "UnitySendMessage";

    public static Activity currentActivity;

    public static void UnitySendMessage(String object, String method, String message) {
        Log.i(TAG, object + "." + method + "(" + message + ")");
    }
}
