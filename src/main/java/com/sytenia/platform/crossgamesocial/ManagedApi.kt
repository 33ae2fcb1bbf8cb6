/*
 * Forwards start and incoming messages to one AndroidCgsManager, with each call's work wrapped in
 * an action handed to ActionQueue. Start creates and initializes the manager once. ReceiveMessage
 * passes messages to it, but drops them with an error log if its action runs before start's has.
 */
package com.sytenia.platform.crossgamesocial

import android.app.Activity
import com.sytenia.platform.nativeutil.NativeMessageReceiver
import com.sytenia.platform.nativeutil.NiaLog
import com.sytenia.platform.nativeutil.NiaLogLevel

class ManagedApi {

  /**
   * Null until the first start action runs; set once and never cleared in this class.
   */
  private var cgsManager: AndroidCgsManager? = null

  fun start(managedCallback: NativeMessageReceiver, activity: Activity) {
    ActionQueue.enqueue {
      val channelName = CgsLog.channelName
      val level = NiaLogLevel.TRACE
      if (NiaLog._logHandler != null && NiaLog.isLevelEnabled(channelName, level)) {
        NiaLog._logHandler?.log(channelName, level, "ManagedApi.start")
      }

      // A repeated start only logs an error; the first callback and activity stay in use.
      if (cgsManager != null) {
        if (NiaLog._logHandler != null && NiaLog.isLevelEnabled(channelName, NiaLogLevel.ERROR)) {
          NiaLog._logHandler?.log(
            channelName,
            NiaLogLevel.ERROR,
            "ManagedApi start is being called multiple times"
          )
        }
        return@enqueue
      }

      cgsManager = AndroidCgsManager(managedCallback, activity)
      cgsManager?.initialize()
    }
  }

  fun receiveMessage(messageModeStr: String, requestName: String, requestId: Int, jsonStr: String) {
    ActionQueue.enqueue {
      if (cgsManager == null) {
        val channelName = CgsLog.channelName
        val level = NiaLogLevel.ERROR
        if (NiaLog._logHandler != null && NiaLog.isLevelEnabled(channelName, level)) {
          NiaLog._logHandler?.log(
            channelName,
            level,
            "Received call to ManagedApi.receiveMessage before ManagedApi.start"
          )
        }
        // The message is discarded, not buffered for delivery after start.
        return@enqueue
      }
      cgsManager?.receiveMessage(messageModeStr, requestName, requestId, jsonStr)
    }
  }
}
