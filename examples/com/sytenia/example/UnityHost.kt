/*
 * Runs the app under Robolectric and plays the managed (C#) layer from a script file, printing
 * every message and device change that comes back. It launches the launcher activity, starts the
 * log API and the four plugins with receivers that print what they are sent, then runs the script
 * one command at a time. After each command, settle idles the main looper and calls reportDevice
 * until no new line has been printed for five rounds. The fields carry state between steps:
 * printed tells settle when things are quiet, permissionDialog holds a dialog until an answer
 * command handles it, and the seen-counters keep reportDevice from printing anything twice.
 */
package com.sytenia.example

import android.app.Activity
import android.content.ClipboardManager
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Looper
import android.provider.ContactsContract
import android.provider.ContactsContract.CommonDataKinds
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.PlayStore
import com.dralanix.uniwebview.AndroidJSInterface
import com.dralanix.uniwebview.UniWebView
import com.samsung.android.sdk.iap.lib.helper.IapHelper
import com.sytenia.hexagon.HexagonActivity
import com.sytenia.platform.nativeutil.ManagedLogReceiver
import com.sytenia.platform.nativeutil.NativeMessageReceiver
import com.sytenia.platform.nativeutil.NiaLogManagedApi
import com.sytenia.platform.socialwebview.AndroidSocialWebviewManager
import com.unity3d.player.UnityPlayer
import device.contacts.DeviceContactsProvider
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast
import utility.copytoclipboard.CopyToClipboardActivity
import com.sytenia.platform.crossgamesocial.ManagedApi as CgsManagedApi
import com.sytenia.platform.iap.googleplay.ManagedApi as GooglePlayManagedApi
import com.sytenia.platform.iap.samsung.ManagedApi as SamsungManagedApi

/**
 * Does the managed (C#) layer's part, as Unity would: starts the app and the plugins, feeds them
 * the commands of a script (-Dscript=FILE) and prints what comes back. Not a test.
 */
@RunWith(RobolectricTestRunner::class)
class UnityHost {
    /**
     * The Robolectric application; the package manager, permissions, clipboard and started
     * activities are all read through it.
     */
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Set in run before any command; pause and resume go through it.
     */
    private lateinit var controller: ActivityController<HexagonActivity>
    /**
     * Set in run from UnityPlayer.currentActivity, and handed to the plugins and to every shadow
     * call below.
     */
    private lateinit var activity: Activity
    private val logApi = NiaLogManagedApi()
    private val cgs = CgsManagedApi()
    private lateinit var webview: AndroidSocialWebviewManager
    private val googlePlay = GooglePlayManagedApi()
    private val samsung = SamsungManagedApi()
    /**
     * One web view per name: the first js command for a name creates it, and later commands reuse
     * it.
     */
    private val webViews = mutableMapOf<String, UniWebView>()
    /**
     * Written by the redeem command and read by receivers, which may be called from plugin
     * threads, so it is marked volatile.
     */
    @Volatile private var redeemSucceeds = true
    /**
     * Pre-incremented before each plugin command, so the first command sent gets request id 1.
     */
    private var nextRequestId = 0
    /**
     * Counts every printed line; settle compares it before and after a round to decide whether
     * output is still arriving.
     */
    private var printed = 0
    /**
     * How many UnityPlayer log entries and toasts have already been printed, so only newer ones
     * are reported.
     */
    private var unityMessagesSeen = 0
    private var toastsSeen = 0
    /**
     * The last clipboard text printed, and a permission dialog intent waiting for an answer
     * command, or null when none is waiting.
     */
    private var clipboardText: CharSequence? = null
    private var permissionDialog: Intent? = null

    /**
     * Receivers and the main thread can both print, and printed++ is not atomic, so the method is
     * synchronized.
     */
    @Synchronized
    private fun print(line: String) {
        println(line)
        printed++
    }

    /** The managed side of one plugin; it answers RedeemPurchase as the script says. */
    private fun receiver(plugin: String, answer: (Int, String) -> Unit = { _, _ -> }) = object : NativeMessageReceiver {
        override fun ReceiveNativeMessage(messageMode: String, requestName: String, requestId: Int, json: String) {
            print("$plugin <- $messageMode $requestName #$requestId $json")
            // Every message is printed, but only a two-way RedeemPurchase request is answered,
            // with JSON such as {"Succeeded":true} built from redeemSucceeds.
            if (messageMode == "TwoWayRequest" && requestName == "RedeemPurchase") {
                answer(requestId, """{"Succeeded":$redeemSucceeds}""")
            }
        }
    }

    @Test
    fun run() {
        // The !! throws if the manifest declares no launcher activity.
        val launchIntent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        controller = Robolectric.buildActivity(HexagonActivity::class.java, launchIntent).setup()
        activity = UnityPlayer.currentActivity
        // The provider is created before the script runs and shut down after the last command.
        val contacts = Robolectric.buildContentProvider(DeviceContactsProvider::class.java).create(DeviceContactsProvider.AUTHORITY)

        // An empty channel name is printed as "default".
        logApi.start(object : ManagedLogReceiver {
            override fun log(channel: String, logLevelStr: String, message: String) =
                print("log ${channel.ifEmpty { "default" }} $logLevelStr $message")
        })
        cgs.start(receiver("cgs"), activity)
        webview = AndroidSocialWebviewManager(receiver("webview"), activity)
        webview.initialize()
        // The answer goes back into the same plugin as a Response that carries the request's own
        // id, which completes the plugin's two-way request.
        googlePlay.start(receiver("googleplay") { id, json -> googlePlay.receiveMessage("Response", "RedeemPurchase", id, json) }, activity)
        samsung.start(receiver("samsung") { id, json -> samsung.receiveMessage("Response", "RedeemPurchase", id, json) }, activity)
        // Settling here prints the startup output before the first script line is echoed.
        settle()

        // The script path comes from the script system property. Each line is trimmed, and blank
        // lines and lines starting with # are skipped.
        for (line in File(System.getProperty("script")).readLines().map { it.trim() }) {
            if (line.isEmpty() || line.startsWith("#")) continue
            print("> $line")
            // A false result means the line did not match any command form, and the loop goes on
            // to the next line.
            if (!runCommand(line)) print("cannot read: $line")
            settle()
        }
        contacts.shutdown()
    }

    /**
     * Words are split on single spaces, so two spaces in a row yield an empty word. rest(n) joins
     * the words from index n back together, which keeps spaces inside JSON payloads and titles.
     * Returns false for any form it can't read.
     */
    private fun runCommand(line: String): Boolean {
        val words = line.split(" ")
        val rest = { count: Int -> words.drop(count).joinToString(" ") }
        when (words[0]) {
            "log" -> if (words.size != 3) return false
                else if (words[1] == "default") logApi.setDefaultMaxLogLevel(words[2])
                else logApi.setChannelMaxLogLevel(words[1], words[2])
            "cgs", "webview", "googleplay", "samsung" -> {
                // Form: plugin mode name [json...]. For example, "cgs OneWayRequest Foo {"a": 1}"
                // sends mode OneWayRequest, name Foo and JSON {"a": 1}. The JSON is empty when
                // only three words are given.
                if (words.size < 3) return false
                // getValue can't miss here, because words[0] is one of the four keys this branch
                // matches.
                val send = mapOf<String, (String, String, Int, String) -> Unit>(
                    "cgs" to cgs::receiveMessage, "webview" to webview::receiveMessage,
                    "googleplay" to googlePlay::receiveMessage, "samsung" to samsung::receiveMessage)
                send.getValue(words[0])(words[1], words[2], ++nextRequestId, rest(3))
            }
            "answer" -> {
                // Form: answer grant|deny. It is refused when no permission dialog is waiting.
                val dialogIntent = permissionDialog ?: return false
                val grant = when (words.getOrNull(1)) { "grant" -> true; "deny" -> false; else -> return false }
                val permissions = dialogIntent.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES)!!
                // Only grant changes the app's permission state. Deny just sends the denied
                // result.
                if (grant) shadowOf(app).grantPermissions(*permissions)
                val result = if (grant) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED
                // The dialog returns its result as Android's does, ending in onRequestPermissionsResult.
                shadowOf(activity).receiveResult(dialogIntent, Activity.RESULT_OK, Intent()
                    .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, permissions)
                    .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, IntArray(permissions.size) { result }))
                // Cleared so that a second answer to the same dialog is refused.
                permissionDialog = null
            }
            "redeem" -> redeemSucceeds = when (words.getOrNull(1)) { "ok" -> true; "fail" -> false; else -> return false }
            "contact" -> {
                // Form: contact id name phone|email value. Exactly five words are required, so the
                // name must be a single word, for example "contact 7 Ann phone 555".
                val kind = mapOf("phone" to CommonDataKinds.Phone.CONTENT_ITEM_TYPE, "email" to CommonDataKinds.Email.CONTENT_ITEM_TYPE)
                if (words.size != 5 || words[3] !in kind || words[1].toLongOrNull() == null) return false
                app.contentResolver.insert(ContactsContract.Data.CONTENT_URI, ContentValues().apply {
                    put(ContactsContract.Data.CONTACT_ID, words[1].toLong())
                    put(ContactsContract.Data.DISPLAY_NAME, words[2])
                    put(ContactsContract.Data.MIMETYPE, kind[words[3]])
                    put(ContactsContract.Data.DATA1, words[4])
                })
            }
            "product" -> {
                // Form: product store sku type price currency title.... For example, price 1.5
                // with currency USD gives Google Play 1500000 micros and the display text "1.5
                // USD". A subscription type also gets "P1M".
                val price = words.getOrNull(4)?.toDoubleOrNull()
                if (words.size < 7 || price == null) return false
                // The title is everything from the seventh word on, so it may contain spaces. It
                // is passed as both the title and the description.
                val (sku, type, currency, title) = listOf(words[2], words[3], words[5], rest(6))
                when (words[1]) {
                    "googleplay" -> PlayStore.addProduct(sku, type, title, title, (price * 1_000_000).toLong(), "$price $currency",
                        currency, if (type == BillingClient.SkuType.SUBS) "P1M" else "")
                    "samsung" -> IapHelper.getInstance(activity).addProduct(sku, title, title, price, "$price $currency", currency, type, type == "item")
                    else -> return false
                }
            }
            "js" -> {
                if (words.size < 3) return false
                // Form: js name message. The message is delivered through the page's JavaScript
                // interface, the same path page script would use.
                val webView = webViews.getOrPut(words[1]) { UniWebView(activity, words[1]) }
                (shadowOf(webView).getJavascriptInterface(UniWebView.JS_INTERFACE_NAME) as AndroidJSInterface).notify(rest(2))
            }
            "copy" -> {
                // Form: copy text | toast. The list is padded with "" so the toast defaults to
                // empty, and text after a second | is dropped. "copy abc | Copied" gives text abc
                // and toast Copied, while "copy abc" gives no toast.
                val (text, toast) = (rest(1).split("|").map { it.trim() } + listOf("")).take(2)
                if (text.isEmpty()) return false
                val intent = Intent(activity, CopyToClipboardActivity::class.java).putExtra("CLIPBOARD_TEXT", text)
                if (toast.isNotEmpty()) intent.putExtra("TOAST_TEXT", toast)
                // reportDevice later finds this intent and runs the activity.
                activity.startActivity(intent)
            }
            "pause" -> controller.pause()
            "resume" -> controller.resume()
            else -> return false
        }
        return true
    }

    /** Waits until the plugins' threads and the main looper have been quiet for a while. */
    private fun settle() {
        // Settling ends only after five rounds in a row with no new line, each round lasting at
        // least 40 ms, so it waits at least 200 ms. Any print resets the count.
        var quietRounds = 0
        while (quietRounds < 5) {
            val before = printed
            shadowOf(Looper.getMainLooper()).idle()
            reportDevice()
            Thread.sleep(40)
            if (printed == before) quietRounds++ else quietRounds = 0
        }
    }

    /** Prints what the device shows: started activities, dialogs, the clipboard, toasts, Unity messages. */
    private fun reportDevice() {
        // Takes every recorded started-activity intent until none is left.
        while (true) {
            val started = shadowOf(app).nextStartedActivity ?: break
            // A permission dialog is kept for a later answer command and is reported with its
            // permissions and request code instead of as an ordinary activity.
            if (started.action == PackageManager.ACTION_REQUEST_PERMISSIONS) {
                permissionDialog = started
                print("permission dialog: ${started.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES)!!.joinToString()}" +
                    " (request code ${shadowOf(activity).lastRequestedPermission.requestCode})")
                continue
            }
            // Extras are sorted by key so the printed line is the same from run to run.
            print("activity started: action=${started.action} data=${started.data} extras=${started.extras?.let { extras ->
                extras.keySet().sorted().associateWith { extras.get(it) } }}")
            // Started intents are only recorded, so the copy activity is built and set up here;
            // that is what makes its clipboard and toast changes appear.
            if (started.component?.className == CopyToClipboardActivity::class.java.name) {
                Robolectric.buildActivity(CopyToClipboardActivity::class.java, started).setup()
            }
        }
        // The clipboard is printed only when its first item's text changes, and it prints as null
        // when there is no clip.
        val clip = (app.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).primaryClip?.getItemAt(0)?.text
        if (clip != clipboardText) {
            clipboardText = clip
            print("clipboard: $clip")
        }
        // Only the latest toast's text is printed, so two toasts within one round show as a single
        // line.
        if (ShadowToast.shownToastCount() != toastsSeen) {
            toastsSeen = ShadowToast.shownToastCount()
            print("toast: ${ShadowToast.getTextOfLatestToast()}")
        }
        // Unity messages are read from the log under UnityPlayer.LOG_TAG; only entries past the
        // last count are printed.
        val unityMessages = ShadowLog.getLogsForTag(UnityPlayer.LOG_TAG)
        unityMessages.drop(unityMessagesSeen).forEach { print("unity ${it.msg}") }
        unityMessagesSeen = unityMessages.size
    }
}
