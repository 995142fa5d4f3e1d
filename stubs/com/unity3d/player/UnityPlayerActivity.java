// Stand-in for the Unity engine's UnityPlayerActivity, which can't be had here. It is not the
// engine: a plain Activity that makes itself Unity's current activity.
package com.unity3d.player;

import android.app.Activity;
import android.os.Bundle;

/**
 * Only sets currentActivity, unlike Unity's, which also starts the player view.
 */
public class UnityPlayerActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        UnityPlayer.currentActivity = this;
    }
}
