// Stand-in for Unity's engine (UnityPlayer), which is not rebuilt here. It keeps the current
// activity and writes each message sent to Unity to the Android log under one tag.
package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

public class UnityPlayer {
    /** Every message to Unity is logged under this tag as "OBJECT METHOD MESSAGE". */
    public static final String LOG_TAG = "UnitySendMessage";

    public static Activity currentActivity;

    public static void UnitySendMessage(String gameObject, String method, String message) {
        Log.i(LOG_TAG, gameObject + " " + method + " " + message);
    }
}
