/*
 * Tracks pending Android runtime permission requests so that each caller's callback receives the
 * grant result later. requestPermission maps the permission to a request code, stores the consumer
 * under that code in a shared map and asks the activity. handleRequestPermissionsResult must be
 * fed the activity's result callback; it removes the consumer inside an ActionQueue task and calls
 * it with whether the first result was granted. Below API 23, checks and requests report granted
 * at once.
 */
package com.sytenia.platform.socialwebview

import android.Manifest
import android.app.Activity
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.content.ContextCompat

class PermissionRequestManager {
    companion object {

        /**
         * Holds pending consumers keyed by request code, at most one per code. requestPermission
         * adds to it on the caller's thread, and ActionQueue tasks remove from it.
         */
        val currentResponseConsumers: MutableMap<Int, ((Boolean) -> Unit)> = hashMapOf()

        private const val REQUEST_CODE_BASE = 78754704
        private const val LOCATION_WHEN_IN_USE_REQUEST_CODE = REQUEST_CODE_BASE + 1

        private fun getRequestCodeForPermission(permission: String): Int {
            return when(permission) {
                Manifest.permission.ACCESS_FINE_LOCATION -> LOCATION_WHEN_IN_USE_REQUEST_CODE
                else -> {
                    SocialWebviewLog.error { "Missing permission code for permission $permission" }
                    // Any unmapped permission falls back to code 0, so all such permissions share
                    // one slot. A second unmapped request made while one is pending is refused.
                    0
                }
            }
        }

        fun hasPermission(activity: Activity, permission: String): PermissionStatus {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                return PermissionStatus.Granted
            }

            val response = ContextCompat.checkSelfPermission(
                    activity,
                    permission
            )
            return when (response) {
                PackageManager.PERMISSION_GRANTED -> {
                    PermissionStatus.Granted
                }
                PackageManager.PERMISSION_DENIED -> {
                    PermissionStatus.Denied
                }
                else -> {
                    SocialWebviewLog.info { "Unrecognized response $response for $permission" }
                    PermissionStatus.Denied
                }
            }
        }

        fun requestPermission(activity: Activity, permission: String, consumer: (Boolean) -> Unit) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                consumer(true)
                return
            }
            val requestCode = getRequestCodeForPermission(permission)

            // A duplicate request gets false at once, and the first consumer stays in place to
            // receive the real result.
            if (currentResponseConsumers.contains(requestCode)) {
                SocialWebviewLog.error { "Already requesting permission $permission" }
                consumer(false)
                return
            }

            currentResponseConsumers[requestCode] = consumer

            activity.requestPermissions(
                arrayOf(permission),
                requestCode)
        }

        @JvmStatic
        fun handleRequestPermissionsResult(requestCode: Int, grantResults: IntArray?) {
            ActionQueue.enqueue {
                val consumer = currentResponseConsumers.remove(requestCode)
                if (consumer != null) {
                    // Only grantResults[0] decides the result; null or empty results yield false.
                    consumer(grantResults != null && grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                } else {
                    SocialWebviewLog.verbose {
                        "PermissionRequestManager doesn't have consumer for request code $requestCode"
                    }
                }
            }
        }
    }
}
