/*
 * Answers the managed layer's has-permission and request-permission calls for the social webview.
 * initialize registers both handlers. Each handler maps the managed permission type to an Android
 * permission and replies through its consumer with a status name of Granted or Denied.
 */
package com.sytenia.platform.socialwebview

import android.Manifest
import android.app.Activity
import com.sytenia.platform.nativeutil.ManagedProxy

class PermissionManager(private val activity: Activity, private val managedProxy: ManagedProxy) {

    /**
     * Registers the permission requests with managedProxy. The proxy asserts that each name is
     * registered only once.
     */
    fun initialize() {
        managedProxy.registerTwoWayNativeRequestHandler<HasPermissionRequest, PermissionStatusResponse>(
            SocialWebviewRequestTypes.HAS_PERMISSION
        ) { request, consumer -> handleHasPermission(request, consumer) }

        managedProxy.registerTwoWayNativeRequestHandler<RequestPermissionRequest, PermissionStatusResponse>(
            SocialWebviewRequestTypes.REQUEST_PERMISSION
        ) { request, consumer -> handleRequestPermission(request, consumer) }
    }

    /**
     * An unrecognized type is answered Denied without checking Android's permission state.
     */
    fun handleHasPermission(request: HasPermissionRequest, consumer: (PermissionStatusResponse) -> Unit) {
        val permission = getAndroidPermission(request.PermissionType)
        val status = if (permission == null) {
            PermissionStatus.Denied
        } else {
            PermissionRequestManager.hasPermission(activity, permission)
        }
        // The reply carries the status's constant name, for example "Granted".
        consumer(PermissionStatusResponse(status.name))
    }

    /**
     * The consumer runs once the user has answered the system dialog, or at once when the request
     * can't be made.
     */
    fun handleRequestPermission(request: RequestPermissionRequest, consumer: (PermissionStatusResponse) -> Unit) {
        val permission = getAndroidPermission(request.PermissionType)
        // An unrecognized type is answered Denied at once, and no system dialog is shown.
        if (permission == null) {
            consumer(PermissionStatusResponse(PermissionStatus.Denied.name))
            return
        }
        // The granted flag passed to the callback becomes Granted or Denied.
        PermissionRequestManager.requestPermission(activity, permission) { granted ->
            val status = if (granted) PermissionStatus.Granted else PermissionStatus.Denied
            consumer(PermissionStatusResponse(status.name))
        }
    }

    private fun getAndroidPermission(permissionType: String): String? {
        return when (permissionType) {
            // LocationWhenInUse is checked and requested as fine location.
            PermissionTypes.LocationWhenInUse -> Manifest.permission.ACCESS_FINE_LOCATION
            PermissionTypes.Notifications -> Manifest.permission.POST_NOTIFICATIONS
            else -> {
                // Unknown types are logged as errors, and the null return makes both handlers
                // answer Denied.
                SocialWebviewLog.error { "Unrecognized permission type $permissionType" }
                null
            }
        }
    }
}
