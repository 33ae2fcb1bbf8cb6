/*
 * Handles the one-way OpenAppSettings request from the native side by opening the system details
 * screen for this app's own package. initialize registers the handler with the proxy, and nothing
 * is sent back.
 */
package com.sytenia.platform.crossgamesocial

import android.app.Activity
import android.content.Intent
import android.content.Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS
import android.content.Intent.FLAG_ACTIVITY_NEW_TASK
import android.content.Intent.FLAG_ACTIVITY_NO_HISTORY
import android.net.Uri
import android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS
import com.sytenia.platform.nativeutil.ManagedProxy

class AppSettingManager(private val activity: Activity, private val managedProxy: ManagedProxy) {
    fun initialize() {
        managedProxy.registerOneWayNativeRequestHandler(CgsRequestTypes.OPEN_APP_SETTINGS) {
            handleOpenAppSettingsRequest()
        }
    }

    fun handleOpenAppSettingsRequest() {
        val packageUri = Uri.fromParts("package", activity.packageName, null)
        // NEW_TASK launches the screen in its own task, NO_HISTORY drops it from the back stack
        // once the user leaves it, and EXCLUDE_FROM_RECENTS keeps it out of the recents list.
        val openAppDetailsIntent = Intent(ACTION_APPLICATION_DETAILS_SETTINGS)
            .setData(packageUri)
            .addFlags(FLAG_ACTIVITY_NEW_TASK)
            .addFlags(FLAG_ACTIVITY_NO_HISTORY)
            .addFlags(FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS)
        activity.startActivity(openAppDetailsIntent)
    }
}
