// Stand-in for the Unity engine's UnityPlayer, which the game that loads this plug-in provides.
package com.unity3d.player;

import android.util.Log;

public class UnityPlayer {
    /**
     * Each message for the game's scripts is logged under this tag as "object.method message".
     */
    public static final String TAG = "Unity";

    public static void UnitySendMessage(String object, String method, String message) {
        Log.i(TAG, object + "." + method + " " + message);
    }
}
