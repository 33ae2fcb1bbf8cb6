package com.sytenia

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Looper
import com.sytenia.platform.nativeutil.ManagedLogReceiver
import com.sytenia.platform.nativeutil.NativeMessageReceiver
import com.sytenia.platform.nativeutil.NiaLogManagedApi
import java.util.concurrent.CopyOnWriteArrayList
import org.robolectric.Shadows.shadowOf

data class Message(val mode: String, val name: String, val id: Int, val json: String)

/** The managed layer's side: records each native message; twoWayRequestAnswer may answer requests. */
class ManagedReceiver : NativeMessageReceiver {
    val messages = CopyOnWriteArrayList<Message>()
    var twoWayRequestAnswer: (Message) -> Unit = {}

    override fun ReceiveNativeMessage(messageMode: String, requestName: String, requestId: Int, json: String) {
        val message = Message(messageMode, requestName, requestId, json)
        messages.add(message)
        if (messageMode == "TwoWayRequest") {
            twoWayRequestAnswer(message)
        }
    }

    fun response(id: Int): Message? = messages.firstOrNull { it.mode == "Response" && it.id == id }

    fun awaitResponse(id: Int): String {
        waitUntil { response(id) != null }
        return response(id)!!.json
    }

    fun awaitRequest(name: String): Message {
        waitUntil { messages.any { it.mode == "TwoWayRequest" && it.name == name } }
        return messages.last { it.mode == "TwoWayRequest" && it.name == name }
    }
}

class ManagedLogs : ManagedLogReceiver {
    val lines = CopyOnWriteArrayList<String>()

    override fun log(channel: String, logLevelStr: String, message: String) {
        lines.add("$channel $logLevelStr $message")
    }

    fun has(text: String) = lines.any { it.contains(text) }

    fun await(text: String) = waitUntil { has(text) }
}

/**
 * Routes NiaLog to a fresh receiver, as the managed layer does at start, with INFO enabled on the
 * default channel and the plugins' channels.
 */
fun captureLogs(): ManagedLogs {
    val logs = ManagedLogs()
    NiaLogManagedApi.hasStarted = false
    val api = NiaLogManagedApi()
    api.start(logs)
    api.setDefaultMaxLogLevel("INFO")
    listOf("CGS", "SocialWebview", "IAP").forEach { api.setChannelMaxLogLevel(it, "INFO") }
    return logs
}

/** Runs the main looper until condition holds; the plugins' own threads run by themselves. */
fun waitUntil(condition: () -> Boolean) {
    val deadline = System.currentTimeMillis() + 10_000
    while (!condition()) {
        shadowOf(Looper.getMainLooper()).idle()
        check(System.currentTimeMillis() < deadline) { "Timed out waiting" }
        Thread.sleep(5)
    }
}

/**
 * The person answers the activity's last permission dialog; its result comes back to the
 * activity as Android returns it, ending in onRequestPermissionsResult. grant also grants it.
 */
fun answerPermissionDialog(activity: Activity, grant: Boolean) {
    // The plugins ask from their own threads, and the dialog's request code is recorded before
    // its for-result entry, so that entry is what to wait for.
    waitUntil { shadowOf(activity).peekNextStartedActivityForResult()?.intent?.action == PackageManager.ACTION_REQUEST_PERMISSIONS }
    val dialogIntent = shadowOf(activity).nextStartedActivityForResult.intent
    val dialog = shadowOf(activity).lastRequestedPermission
    if (grant) shadowOf(activity.application).grantPermissions(*dialog.requestedPermissions)
    val result = if (grant) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED
    shadowOf(activity).receiveResult(dialogIntent, Activity.RESULT_OK, Intent()
        .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, dialog.requestedPermissions)
        .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, IntArray(dialog.requestedPermissions.size) { result }))
}
