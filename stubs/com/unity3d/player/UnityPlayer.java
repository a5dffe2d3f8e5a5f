// Stand-in for the Unity engine's UnityPlayer, not Unity's code: Unity sets currentActivity, and
// UnitySendMessage here only logs each message, under the tag "Unity", that the game would receive.
package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

public class UnityPlayer {

    public static Activity currentActivity;

    public static void UnitySendMessage(String gameObject, String method, String message) {
        Log.i("Unity", gameObject + "." + method + "(" + message + ")");
    }
}
