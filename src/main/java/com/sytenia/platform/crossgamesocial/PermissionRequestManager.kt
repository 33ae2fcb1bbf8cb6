/*
 * Tracks runtime permission requests that complete asynchronously. requestPermission stores a
 * callback under a fixed request code and asks the system. handleRequestPermissionsResult is
 * called from the activity's onRequestPermissionsResult; it removes that callback and invokes it
 * with the outcome on ActionQueue. Only one request per code can be pending, and a second one is
 * answered false at once.
 */
package com.sytenia.platform.crossgamesocial

import android.Manifest
import android.app.Activity
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.content.ContextCompat
import com.sytenia.platform.nativeutil.NiaLog
import com.sytenia.platform.nativeutil.NiaLogLevel
import kotlin.jvm.JvmStatic

class PermissionRequestManager {
    companion object {
        /**
         * Request codes are this base plus an offset: 269901860 + 10000 = 269911860 for contacts.
         */
        const val REQUEST_CODE_BASE = 269901860
        const val READ_CONTACT_PERMISSION_REQUEST_CODE = REQUEST_CODE_BASE + 10000

        /**
         * Pending callbacks keyed by request code; an entry lives from requestPermission until its
         * result arrives.
         */
        val currentResponseConsumers = mutableMapOf<Int, (Boolean) -> Unit>()

        fun getRequestCodeForPermission(permission: String): Int {
            return when (permission) {
                Manifest.permission.READ_CONTACTS -> READ_CONTACT_PERMISSION_REQUEST_CODE
                else -> {
                    val channelName = CgsLog.channelName
                    if (NiaLog._logHandler != null && NiaLog.isLevelEnabled(channelName, NiaLogLevel.ERROR)) {
                        NiaLog._logHandler?.log(channelName, NiaLogLevel.ERROR, "Missing permission code for permission $permission")
                    }
                    // Every unlisted permission falls back to code 0, so all of them share a
                    // single pending slot.
                    0
                }
            }
        }

        /**
         * Checks if permission is granted.
         */
        fun hasPermission(activity: Activity, permission: String): Boolean {
            // Runtime permissions start at API 23 (M); before that they are granted at install, so
            // true is returned.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                return true
            }

            return ContextCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_GRANTED
        }

        /**
         * Request a permission. The provided consumer will be invoked with the success or failure of the call
         */
        fun requestPermission(activity: Activity, permission: String, consumer: (Boolean) -> Unit) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                consumer(true)
                return
            }

            if (hasPermission(activity, permission)) {
                consumer(true)
                return
            }

            val permissionCode = getRequestCodeForPermission(permission)
            // An entry means a dialog for this code is still unanswered; the new caller gets false
            // instead of replacing the first caller's callback.
            if(currentResponseConsumers.containsKey(permissionCode)){
                val channelName = CgsLog.channelName
                if (NiaLog._logHandler != null && NiaLog.isLevelEnabled(channelName, NiaLogLevel.ERROR)) {
                    NiaLog._logHandler?.log(channelName, NiaLogLevel.ERROR, "Already requesting permission $permission")
                }
                consumer(false)
                return
            }

            currentResponseConsumers[permissionCode] = consumer

            // The early return above guarantees API 23, which this call needs; the answer arrives
            // later through onRequestPermissionsResult.
            activity.requestPermissions(arrayOf(permission), permissionCode)
        }

        /**
         * This method must be invoked from Activity.onRequestPermissionsResult().
         */
        @JvmStatic
        fun handleRequestPermissionsResult(requestCode: Int, grantResults: IntArray?) {
            // Handle the response on the action queue
            ActionQueue.enqueue {
                // remove both fetches the callback and frees the slot for new requests; a code
                // with no entry yields null and is ignored.
                val consumer = currentResponseConsumers.remove(requestCode)
                // Only the first entry is checked because a single permission is requested; a null
                // or empty array, as from a cancelled dialog, counts as denied.
                consumer?.invoke(grantResults != null && grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            }
        }
    }
}
