/*
 * Builds one ManagedProxy around the given receiver and shares it between a clipboard helper and a
 * permission helper. Call initialize() once so both helpers register their handlers on that proxy;
 * receiveMessage() then passes each incoming message straight to the proxy.
 */
package com.sytenia.platform.socialwebview

import android.app.Activity
import com.sytenia.platform.nativeutil.ManagedProxy
import com.sytenia.platform.nativeutil.NativeMessageReceiver
import com.sytenia.platform.nativeutil.NiaAssert

class AndroidSocialWebviewManager {
    constructor(managedCallback: NativeMessageReceiver, activity: Activity) {
        managedProxy = ManagedProxy(managedCallback)
        this.clipboardRequestManager = ClipboardRequestManager(activity, managedProxy)
        this.permissionManager = PermissionManager(activity, managedProxy)

    }

    private val managedProxy: ManagedProxy
    private var clipboardRequestManager: ClipboardRequestManager
    private var permissionManager: PermissionManager
    private var hasInitialized = false

    fun initialize() {
        // A second call fails here, before the helpers try to register the same request keys
        // again.
        NiaAssert.that(!this.hasInitialized)
        this.hasInitialized = true
        this.clipboardRequestManager.initialize()
        this.permissionManager.initialize()
    }

    fun receiveMessage(
        messageModeStr: String,
        requestName: String,
        requestId: Int,
        jsonStr: String
    ) {
        this.managedProxy.receiveMessage(messageModeStr, requestName, requestId, jsonStr)
    }
}
