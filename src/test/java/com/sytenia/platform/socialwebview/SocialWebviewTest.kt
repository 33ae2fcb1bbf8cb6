/*
 * Tests the social webview's AndroidSocialWebviewManager, which takes one-way and two-way requests
 * through receiveMessage and answers two-way ones on a ManagedReceiver under the request id. Each
 * test builds a fresh HexagonActivity, clears the PermissionRequestManager consumers and
 * initializes a new manager, since a second initialize on the same manager hits a fatal assert.
 * Permission requests are followed through Robolectric's record of the last requested permission
 * and answered with answerPermissionDialog, after which the pending response appears.
 */
package com.sytenia.platform.socialwebview

import android.Manifest
import android.app.Activity
import android.content.ClipboardManager
import android.content.Context
import com.sytenia.ManagedReceiver
import com.sytenia.answerPermissionDialog
import com.sytenia.captureLogs
import com.sytenia.hexagon.HexagonActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SocialWebviewTest {
    private lateinit var activity: Activity
    private lateinit var manager: AndroidSocialWebviewManager
    private val receiver = ManagedReceiver()
    private var nextId = 0

    @Before
    fun start() {
        activity = Robolectric.buildActivity(HexagonActivity::class.java).setup().get()
        // Cleared before the manager exists so that a consumer still pending from an earlier test
        // cannot take this test's dialog answer.
        PermissionRequestManager.currentResponseConsumers.clear()
        manager = AndroidSocialWebviewManager(receiver, activity)
        manager.initialize()
    }

    private fun send(mode: String, request: String, json: String): Int {
        val id = ++nextId
        manager.receiveMessage(mode, request, id, json)
        return id
    }

    /**
     * Builds the payload that both HasPermission and RequestPermission take.
     */
    private fun permission(type: String) = """{"PermissionType":"$type"}"""

    @Test
    fun copyToClipboardCopiesTheContent() {
        send("OneWayRequest", "CopyToClipboard", """{"ContentToCopy":"invite-42"}""")
        val clipboard = activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        // The copied text is read back as the first item of the activity's primary clip.
        assertEquals("invite-42", clipboard.primaryClip!!.getItemAt(0).text)
    }

    @Test
    fun hasPermissionReportsTheStatusOfEachType() {
        val logs = captureLogs()
        // Only notifications are granted. Location stays Denied, and Camera has no mapping, so it
        // is logged and reported as Denied.
        shadowOf(activity.application).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        val location = send("TwoWayRequest", "HasPermission", permission("LocationWhenInUse"))
        val notifications = send("TwoWayRequest", "HasPermission", permission("Notifications"))
        val camera = send("TwoWayRequest", "HasPermission", permission("Camera"))

        assertEquals("""{"PermissionStatus":"Denied"}""", receiver.awaitResponse(location))
        assertEquals("""{"PermissionStatus":"Granted"}""", receiver.awaitResponse(notifications))
        assertEquals("""{"PermissionStatus":"Denied"}""", receiver.awaitResponse(camera))
        assertTrue(logs.has("SocialWebview ERROR Unrecognized permission type Camera"))
    }

    @Test
    fun requestPermissionIsAnsweredWithTheUsersAnswer() {
        val denied = send("TwoWayRequest", "RequestPermission", permission("LocationWhenInUse"))
        // The test reads the dialog right after send, without waiting, so the request is expected
        // to be recorded by then.
        val dialog = shadowOf(activity).lastRequestedPermission
        // LocationWhenInUse maps to fine location, and Notifications maps to POST_NOTIFICATIONS.
        assertEquals(listOf(Manifest.permission.ACCESS_FINE_LOCATION), dialog.requestedPermissions.toList())
        // No answer exists under this id until the dialog is answered.
        assertNull(receiver.response(denied))
        answerPermissionDialog(activity, grant = false)
        assertEquals("""{"PermissionStatus":"Denied"}""", receiver.awaitResponse(denied))

        val granted = send("TwoWayRequest", "RequestPermission", permission("Notifications"))
        val notificationDialog = shadowOf(activity).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.POST_NOTIFICATIONS), notificationDialog.requestedPermissions.toList())
        answerPermissionDialog(activity, grant = true)
        assertEquals("""{"PermissionStatus":"Granted"}""", receiver.awaitResponse(granted))

        // A type without an Android permission is denied at once, with no dialog.
        assertEquals("""{"PermissionStatus":"Denied"}""", receiver.awaitResponse(send("TwoWayRequest", "RequestPermission", permission("Camera"))))
        assertEquals(notificationDialog, shadowOf(activity).lastRequestedPermission)
    }

    @Test
    fun secondRequestWhileOneIsPendingIsRefused() {
        val first = send("TwoWayRequest", "RequestPermission", permission("LocationWhenInUse"))
        // While the first dialog is open, a second request is answered Denied at once, and the
        // first stays pending until the user answers.
        val second = send("TwoWayRequest", "RequestPermission", permission("LocationWhenInUse"))
        assertEquals("""{"PermissionStatus":"Denied"}""", receiver.awaitResponse(second))
        assertNull(receiver.response(first))
        answerPermissionDialog(activity, grant = true)
        assertEquals("""{"PermissionStatus":"Granted"}""", receiver.awaitResponse(first))
    }

    @Test
    fun secondInitializeHitsTheAssert() {
        val logs = captureLogs()
        assertFalse(logs.has("Assert hit!"))
        // The manager was already initialized in start, so this is the second call on it.
        manager.initialize()
        assertTrue(logs.has("FATAL Assert hit!"))
    }
}
