// Stand-in for the Appboy SDK's Unity activity wrapper, which no registry serves. The SDK is not
// rebuilt: each call only reads the activity's appboy_sdk_disabled flag and logs the call, as
// skipped when the SDK is disabled.
package com.appboy.unity;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

public class AppboyUnityActivityWrapper {
    public static final String LOG_TAG = "AppboyUnityActivityWrapper";
    private static final String SDK_ENABLED_CACHE = "persistent.com.appboy.storage.sdk_enabled_cache";
    private static final String SDK_DISABLED_KEY = "appboy_sdk_disabled";

    public void onCreateCalled(Activity activity) {
        logCall("onCreateCalled", activity);
    }

    public void onNewIntentCalled(Intent intent, Activity activity) {
        logCall("onNewIntentCalled", activity);
    }

    public void onStartCalled(Activity activity) {
        logCall("onStartCalled", activity);
    }

    public void onResumeCalled(Activity activity) {
        logCall("onResumeCalled", activity);
    }

    public void onPauseCalled(Activity activity) {
        logCall("onPauseCalled", activity);
    }

    public void onStopCalled(Activity activity) {
        logCall("onStopCalled", activity);
    }

    private static void logCall(String call, Activity activity) {
        boolean disabled = activity.getSharedPreferences(SDK_ENABLED_CACHE, Activity.MODE_PRIVATE)
                .getBoolean(SDK_DISABLED_KEY, false);
        Log.i(LOG_TAG, disabled ? call + " skipped: the Appboy SDK is disabled" : call);
    }
}
