/*
 * Tests drive the cross-game social ManagedApi the way the managed layer does: they post mode,
 * name, id and JSON messages to receiveMessage and read the answers back from a ManagedReceiver
 * under the same id. Each test builds a fresh HexagonActivity, clears the PermissionRequestManager
 * consumers and starts the api, so no permission consumer left waiting by an earlier test can take
 * an answer meant for this one. Answers are compared as exact JSON strings. Side effects are
 * checked as the intents the activity started, the permission dialogs it showed, or the log lines
 * captured from the plugin.
 */
package com.sytenia.platform.crossgamesocial

import android.Manifest
import android.app.Activity
import android.content.ContentValues
import android.content.Intent
import android.net.Uri
import android.provider.ContactsContract
import android.provider.ContactsContract.CommonDataKinds
import android.provider.Settings
import com.sytenia.ManagedReceiver
import com.sytenia.answerPermissionDialog
import com.sytenia.captureLogs
import com.sytenia.hexagon.HexagonActivity
import com.sytenia.waitUntil
import device.contacts.DeviceContactsProvider
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class CrossGameSocialTest {
    private lateinit var activity: Activity
    private val receiver = ManagedReceiver()
    private val api = ManagedApi()
    /**
     * Counter for request ids. Each helper pre-increments it, so the first id is 1 and every
     * message in a test gets its own id that the receiver can answer under.
     */
    private var nextId = 0

    @Before
    fun start() {
        activity = Robolectric.buildActivity(HexagonActivity::class.java).setup().get()
        // currentResponseConsumers is held on PermissionRequestManager itself, not on the
        // activity, so it must be emptied before start or a stale consumer could take this test's
        // dialog answer.
        PermissionRequestManager.currentResponseConsumers.clear()
        // start must run after the activity exists; a message sent before start is only logged and
        // dropped, as the last test shows.
        api.start(receiver, activity)
    }

    /**
     * Sends a two-way request under a new id and blocks until the receiver holds the answer for
     * that id. json defaults to empty for requests that carry no payload.
     */
    private fun ask(request: String, json: String = ""): String {
        val id = ++nextId
        api.receiveMessage("TwoWayRequest", request, id, json)
        return receiver.awaitResponse(id)
    }

    /**
     * Started activities may arrive later, so this waits until one is queued and then takes it off
     * the queue; later peeks see only what started after it.
     */
    private fun awaitStartedActivity(): Intent {
        waitUntil { shadowOf(activity).peekNextStartedActivity() != null }
        return shadowOf(activity).nextStartedActivity
    }

    @Test
    fun answersAndroidVersionAndOpensAppSettings() {
        assertEquals("""{"AndroidVersion":35}""", ask("GetAndroidVersion"))

        // OpenAppSettings is one-way, so nothing comes back under this id; the started settings
        // intent is the only result.
        api.receiveMessage("OneWayRequest", "OpenAppSettings", ++nextId, "")
        val settings = awaitStartedActivity()
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.action)
        // The data Uri names the app's own package, so the settings screen opens on this app's
        // details.
        assertEquals(Uri.parse("package:com.sytenia.hexagon"), settings.data)
    }

    @Test
    fun readContactPermissionIsAnsweredAfterTheUsersAnswer() {
        assertEquals("""{"PermissionGranted":false}""", ask("HasReadContactPermission"))

        val id = ++nextId
        api.receiveMessage("TwoWayRequest", "RequestReadContactPermission", id, "")
        // The request is sent directly rather than through ask, because ask would block on a
        // response that only comes after the dialog is answered.
        waitUntil { shadowOf(activity).lastRequestedPermission != null }
        val dialog = shadowOf(activity).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.READ_CONTACTS), dialog.requestedPermissions.toList())
        // Until the user answers, no response exists under this id: the request stays pending
        // instead of being answered false.
        assertNull(receiver.response(id))
        answerPermissionDialog(activity, grant = true)
        assertEquals("""{"PermissionGranted":true}""", receiver.awaitResponse(id))

        // Once granted, a request is answered at once and shows no dialog.
        assertEquals("""{"PermissionGranted":true}""", ask("RequestReadContactPermission"))
        assertEquals("""{"PermissionGranted":true}""", ask("HasReadContactPermission"))
        // assertSame on the same dialog object proves the later calls issued no new permission
        // request.
        assertSame(dialog, shadowOf(activity).lastRequestedPermission)
    }

    /**
     * Inserts one Data row through the activity's content resolver. DATA1 holds the phone number
     * or the email address, depending on mimeType, and name or data may be null to exercise
     * incomplete rows.
     */
    private fun addContactRow(contactId: Long, name: String?, mimeType: String, data: String?) {
        activity.contentResolver.insert(ContactsContract.Data.CONTENT_URI, ContentValues().apply {
            put(ContactsContract.Data.CONTACT_ID, contactId)
            put(ContactsContract.Data.DISPLAY_NAME, name)
            put(ContactsContract.Data.MIMETYPE, mimeType)
            put(ContactsContract.Data.DATA1, data)
        })
    }

    @Test
    fun contactListMergesRowsByContactAndKeepsPhonesAndEmails() {
        // Creates the contacts provider before any row is inserted; it is shut down at the end of
        // the test.
        val contactsProvider = Robolectric.buildContentProvider(DeviceContactsProvider::class.java).create(DeviceContactsProvider.AUTHORITY)
        addContactRow(1, "Ann", CommonDataKinds.Phone.CONTENT_ITEM_TYPE, "555-0101")
        addContactRow(1, "Ann", CommonDataKinds.Email.CONTENT_ITEM_TYPE, "ann@example.com")
        // Duplicate phone row for contact 1: the expected list keeps the number only once.
        addContactRow(1, "Ann", CommonDataKinds.Phone.CONTENT_ITEM_TYPE, "555-0101")
        addContactRow(2, "Bob", CommonDataKinds.Email.CONTENT_ITEM_TYPE, "bob@example.com")
        // Contact 3 has only a postal address and no phone or email row, and it is absent from the
        // expected map.
        addContactRow(3, "Cy", CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE, "1 Main St")
        // A row without a name or without data still leaves the list answered.
        addContactRow(4, null, CommonDataKinds.Phone.CONTENT_ITEM_TYPE, "555-0104")
        // Bob's phone row has null data, so the expected result keeps his email and an empty
        // PhoneNumbers array.
        addContactRow(2, "Bob", CommonDataKinds.Phone.CONTENT_ITEM_TYPE, null)

        // Each contact becomes DisplayName -> [ContactId, Emails, PhoneNumbers] as JSON text, so
        // one map comparison covers merging, deduplication and exclusion. Contact 4 had a null
        // name and appears under the empty-string key.
        val contacts = Json.parseToJsonElement(ask("GetContactList")).jsonObject["ContactList"]!!.jsonArray
            .associate { contact ->
                val fields = contact.jsonObject
                fields["DisplayName"]!!.jsonPrimitive.content to
                    listOf("ContactId", "Emails", "PhoneNumbers").map { fields[it].toString() }
            }
        assertEquals(mapOf(
            "Ann" to listOf("1", """["ann@example.com"]""", """["555-0101"]"""),
            "Bob" to listOf("2", """["bob@example.com"]""", "[]"),
            "" to listOf("4", "[]", """["555-0104"]"""),
        ), contacts)
        contactsProvider.shutdown()
    }

    @Test
    fun sendSmsOpensTheSmsAppAndDropsMalformedJson() {
        // Logs are captured before the first message so that its decode error can be awaited.
        val logs = captureLogs()
        // This first SendSms lacks SmsBody, so decoding fails and no activity starts; the later
        // null check on nextStartedActivity confirms that only one intent was started.
        api.receiveMessage("OneWayRequest", "SendSms", ++nextId, """{"SmsAddress":"555-0101"}""")
        logs.await("ERROR Failed to decode given json.")
        api.receiveMessage("OneWayRequest", "SendSms", ++nextId, """{"SmsAddress":"555-0101","SmsBody":"Join me!"}""")

        val sms = awaitStartedActivity()
        assertEquals(Intent.ACTION_SENDTO, sms.action)
        assertEquals(Uri.parse("sms:555-0101"), sms.data)
        // The address goes into the sms: Uri and the body travels as the sms_body extra.
        assertEquals("Join me!", sms.getStringExtra("sms_body"))
        assertNull(shadowOf(activity).nextStartedActivity)

        // On a device with no SMS app the request is logged and the plugin goes on.
        shadowOf(activity.application).checkActivities(true)
        api.receiveMessage("OneWayRequest", "SendSms", ++nextId, """{"SmsAddress":"555-0101","SmsBody":"Join me!"}""")
        // A later round trip shows the api still answers after the failed send, and by then the
        // failure has been logged.
        assertEquals("""{"AndroidVersion":35}""", ask("GetAndroidVersion"))
        assertTrue(logs.has("CGS ERROR No app can send SMS to 555-0101"))
    }

    @Test
    fun messageBeforeStartIsLoggedAndDropped() {
        val logs = captureLogs()
        val unstarted = ManagedApi()
        // A ManagedApi that was never started gets a two-way request; only the error log line is
        // expected, because no receiver was ever attached.
        unstarted.receiveMessage("TwoWayRequest", "GetAndroidVersion", 1, "")
        logs.await("CGS ERROR Received call to ManagedApi.receiveMessage before ManagedApi.start")
    }
}
