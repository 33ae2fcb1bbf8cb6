/*
 * Builds the permission, app-setting, contact-list and SMS managers around one ManagedProxy
 * wrapping the native message receiver, so all four share that proxy. initialize is meant to be
 * called once and lets each manager register its request handlers on the proxy. receiveMessage
 * hands incoming requests to that same proxy.
 */
package com.sytenia.platform.crossgamesocial

import android.app.Activity
import com.sytenia.platform.nativeutil.ManagedProxy
import com.sytenia.platform.nativeutil.NativeMessageReceiver
import com.sytenia.platform.nativeutil.NiaAssert

class AndroidCgsManager(
    managedCallback: NativeMessageReceiver,
    activity: Activity
) {
    private val managedProxy = ManagedProxy(managedCallback)

    private var permissionManager = PermissionManager(activity, managedProxy)
    private var appSettingManager = AppSettingManager(activity, managedProxy)
    private var contactListManager = ContactListManager(activity, managedProxy)
    private var smsManager = SmsManager(activity, managedProxy)

    private var hasInitialized = false

    fun initialize() {
        // A second call fails this assertion instead of registering every handler again.
        NiaAssert.that(!hasInitialized)

        hasInitialized = true

        permissionManager.initialize()
        appSettingManager.initialize()
        contactListManager.initialize()
        smsManager.initialize()
    }

    fun receiveMessage(messageModeStr: String, requestName: String, requestId: Int, jsonStr: String) {
        managedProxy.receiveMessage(messageModeStr, requestName, requestId, jsonStr)
    }
}
