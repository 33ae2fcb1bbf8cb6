/*
 * Robolectric tests for the app's activities. They check that the launcher activity keeps Appboy
 * disabled while still passing lifecycle calls and permission results on, that
 * CopyToClipboardActivity copies, toasts and finishes, and that a page's notify call reaches Unity
 * as a MessageToCsharp message. Activities are built with Robolectric controllers, and the results
 * are read back from shadows and from ShadowLog entries.
 */
package com.sytenia.hexagon

import android.Manifest
import android.app.Application
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.util.Log
import org.robolectric.RuntimeEnvironment
import com.dralanix.uniwebview.AndroidJSInterface
import com.dralanix.uniwebview.UniWebView
import com.sytenia.waitUntil
import com.unity3d.player.UnityPlayer
import com.appboy.unity.AppboyUnityActivityWrapper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast
import utility.copytoclipboard.CopyToClipboardActivity
import com.sytenia.platform.crossgamesocial.PermissionRequestManager as CgsPermissionRequestManager
import com.sytenia.platform.socialwebview.PermissionRequestManager as WebviewPermissionRequestManager

@RunWith(RobolectricTestRunner::class)
class ActivitiesTest {
    private val context: Application = RuntimeEnvironment.getApplication()
    private val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager

    /**
     * Each lifecycle call the wrapper receives shows up as one log message under its tag, and this
     * helper returns those messages in order.
     */
    private fun appboyCalls() = ShadowLog.getLogsForTag(AppboyUnityActivityWrapper.LOG_TAG).map { it.msg }

    @Test
    fun launcherActivityDisablesAppboyAndForwardsLifecycleAndPermissionResults() {
        val launchIntent = context.packageManager.getLaunchIntentForPackage(context.packageName)!!
        // The app's launcher entry must be HexagonActivity.
        assertEquals(HexagonActivity::class.java.name, launchIntent.component!!.className)
        val controller = Robolectric.buildActivity(HexagonActivity::class.java, launchIntent).setup()
        val activity = controller.get()

        // The cached SDK-enabled preference must already say the SDK is disabled after setup.
        assertTrue(activity.getSharedPreferences("persistent.com.appboy.storage.sdk_enabled_cache", 0)
            .getBoolean("appboy_sdk_disabled", false))
        // A new intent replaces the activity's intent, and the expected log order is create,
        // start, resume, new intent, pause, stop.
        controller.newIntent(Intent("next")).pause().stop()
        assertEquals("next", activity.intent.action)
        assertEquals(
            listOf("onCreateCalled", "onStartCalled", "onResumeCalled", "onNewIntentCalled", "onPauseCalled", "onStopCalled")
                .map { "$it skipped: the Appboy SDK is disabled" },
            appboyCalls())

        // Each permission manager answers only its own request code.
        val answers = mutableMapOf<String, Boolean>()
        // Consumers are put straight into each manager's map under the request code it answers:
        // the contacts request code for crossgamesocial and 78754705 for the webview.
        CgsPermissionRequestManager.currentResponseConsumers[CgsPermissionRequestManager.READ_CONTACT_PERMISSION_REQUEST_CODE] = { answers["contacts"] = it }
        WebviewPermissionRequestManager.currentResponseConsumers[78754705] = { answers["location"] = it }
        activity.onRequestPermissionsResult(CgsPermissionRequestManager.READ_CONTACT_PERMISSION_REQUEST_CODE,
            arrayOf(Manifest.permission.READ_CONTACTS), intArrayOf(PackageManager.PERMISSION_GRANTED))
        activity.onRequestPermissionsResult(78754705,
            arrayOf(Manifest.permission.ACCESS_FINE_LOCATION), intArrayOf(PackageManager.PERMISSION_DENIED))
        // The consumers may run after onRequestPermissionsResult returns, so the test idles the
        // main looper until both answers are in.
        waitUntil { answers.size == 2 }
        // A grant for the contacts code and a denial for the other code must each reach only their
        // own consumer.
        assertEquals(mapOf("contacts" to true, "location" to false), answers)
    }

    /**
     * The activity is only created, not fully set up, and is returned so callers can check
     * isFinishing.
     */
    private fun copy(vararg extras: Pair<String, String>): CopyToClipboardActivity {
        val intent = Intent(context, CopyToClipboardActivity::class.java)
        extras.forEach { (name, value) -> intent.putExtra(name, value) }
        return Robolectric.buildActivity(CopyToClipboardActivity::class.java, intent).create().get()
    }

    @Test
    fun copyToClipboardCopiesToastsAndFinishes() {
        // Given both extras, the activity copies the text, shows the given toast and finishes in
        // onCreate.
        assertTrue(copy("CLIPBOARD_TEXT" to "code-1", "TOAST_TEXT" to "Code copied").isFinishing)
        assertEquals("code-1", clipboard.primaryClip!!.getItemAt(0).text)
        assertEquals("Code copied", ShadowToast.getTextOfLatestToast())

        assertTrue(copy("CLIPBOARD_TEXT" to "code-2").isFinishing)
        assertEquals("code-2", clipboard.primaryClip!!.getItemAt(0).text)
        // Without TOAST_TEXT, the toast falls back to "Copied to clipboard".
        assertEquals("Copied to clipboard", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun copyToClipboardWithoutTextCopiesNothingAndFinishes() {
        // Without CLIPBOARD_TEXT, the activity still finishes but leaves the clipboard empty and
        // shows no toast.
        assertTrue(copy("TOAST_TEXT" to "Code copied").isFinishing)
        assertFalse(clipboard.hasPrimaryClip())
        assertNull(ShadowToast.getLatestToast())
    }

    @Test
    fun pageNotifyReachesUnityAsMessageToCsharp() {
        val activity = Robolectric.buildActivity(HexagonActivity::class.java).setup().get()
        // The view's name, Browser, becomes the Unity object name the message is sent to.
        val webView = UniWebView(activity, "Browser")
        val jsInterface = shadowOf(webView).getJavascriptInterface(UniWebView.JS_INTERFACE_NAME) as AndroidJSInterface

        jsInterface.notify("uniwebview://close?ok=1")

        // Each Unity message is logged at INFO as the object name, the method and the message,
        // joined by spaces.
        assertEquals(listOf("Browser MessageToCsharp uniwebview://close?ok=1"),
            ShadowLog.getLogsForTag(UnityPlayer.LOG_TAG).map { it.msg })
        assertEquals(Log.INFO, ShadowLog.getLogsForTag(UnityPlayer.LOG_TAG).single().type)
    }
}
