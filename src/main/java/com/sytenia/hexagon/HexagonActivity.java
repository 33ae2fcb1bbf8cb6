/*
 * Unity player activity that forwards each lifecycle step except destroy to an Appboy Unity
 * wrapper, and relays permission results to two permission request managers. onCreate writes a
 * disabled flag into a private shared preferences store, then creates the wrapper. The other
 * callbacks use that wrapper, so they rely on onCreate having run first.
 */
package com.sytenia.hexagon;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.appboy.unity.AppboyUnityActivityWrapper;
import com.sytenia.platform.socialwebview.PermissionRequestManager;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

public class HexagonActivity extends UnityPlayerActivity {
    /**
     * Null until onCreate assigns it. onNewIntent, onPause, onResume, onStart and onStop all
     * dereference it.
     */
    protected AppboyUnityActivityWrapper mAppboyUnityActivityWrapper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Mark the Appboy SDK as disabled in its persisted cache
        UnityPlayer.currentActivity.getSharedPreferences("persistent.com.appboy.storage.sdk_enabled_cache", Context.MODE_PRIVATE).edit().putBoolean("appboy_sdk_disabled", true).apply();
        // The preference flag is written before the wrapper is built and told about onCreate.
        this.mAppboyUnityActivityWrapper = new AppboyUnityActivityWrapper();
        this.mAppboyUnityActivityWrapper.onCreateCalled(this);
        Log.e("HexagonActivity", "onCreate called!");
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // Makes the new intent the activity's current one before the wrapper handles it.
        super.setIntent(intent);
        this.mAppboyUnityActivityWrapper.onNewIntentCalled(intent, this);
    }

    @Override
    protected void onDestroy() {
        // The wrapper is not notified on destroy.
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
        this.mAppboyUnityActivityWrapper.onPauseCalled(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        this.mAppboyUnityActivityWrapper.onResumeCalled(this);
    }

    @Override
    protected void onStart() {
        super.onStart();
        this.mAppboyUnityActivityWrapper.onStartCalled(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        this.mAppboyUnityActivityWrapper.onStopCalled(this);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the request code and grant results are forwarded. The permission names are dropped.
        // Both managers get every result; each answers only its own request codes.
        PermissionRequestManager.handleRequestPermissionsResult(requestCode, grantResults);
        // The fully qualified name is needed because the import binds the other
        // PermissionRequestManager.
        com.sytenia.platform.crossgamesocial.PermissionRequestManager.handleRequestPermissionsResult(requestCode, grantResults);
    }
}
