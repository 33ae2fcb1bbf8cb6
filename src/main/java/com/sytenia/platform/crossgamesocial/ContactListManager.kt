/*
 * Answers the managed layer's contact-list request with the device's contacts. initialize
 * registers a handler on the proxy's request map, and each request runs handleGetContactList. That
 * method queries the contacts data table for email and phone rows and merges rows that share a
 * contact id into one Contact in the shared contacts map. It then converts them to JsonContact,
 * serializes the result to JSON and sends it back as a Response carrying the caller's request id.
 */
package com.sytenia.platform.crossgamesocial

import android.app.Activity
import android.provider.ContactsContract
import com.sytenia.platform.nativeutil.ManagedProxy
import com.sytenia.platform.nativeutil.NiaAssert
import com.sytenia.platform.nativeutil.NiaLog
import com.sytenia.platform.nativeutil.NiaLogLevel
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

class ContactListManager(
    private val activity: Activity,
    private val managedProxy: ManagedProxy
) {
    /**
     * Keyed by contact id so several email and phone rows for the same person collapse into one
     * Contact; it is rebuilt on every request.
     */
    private val contacts = HashMap<Long, Contact>()

    fun initialize() {
        val requestName = CgsRequestTypes.GET_CONTACT_LIST
        // Only one handler may exist per request name, so calling initialize twice trips this
        // assertion.
        NiaAssert.that(!managedProxy._nativeRequestHandlerMap.containsKey(requestName))
        managedProxy._nativeRequestHandlerMap[requestName] =
            ManagedProxy.NativeRequestHandlerInfo(true) { requestId: Int, jsonStr: String ->
                // The request takes no arguments, so any json content is unexpected
                if (jsonStr.isNotBlank()) {
                    val channel = NiaLog.defaultChannelName
                    val level = NiaLogLevel.WARNING
                    // The log text is built only when a handler exists and the level is enabled.
                    if (NiaLog._logHandler != null && NiaLog.isLevelEnabled(channel, level)) {
                        NiaLog._logHandler?.log(
                            channel,
                            level,
                            "Received json content for request without arguments.  Request '$requestName'.  Json: $jsonStr"
                        )
                    }
                }
                handleGetContactList { response ->
                    val contents = Json.encodeToString(response)
                    val channel = NiaLog.defaultChannelName
                    val level = NiaLogLevel.TRACE
                    if (NiaLog._logHandler != null && NiaLog.isLevelEnabled(channel, level)) {
                        NiaLog._logHandler?.log(
                            channel,
                            level,
                            "Sending native response to managed layer for request id '$requestId' with contents: $contents"
                        )
                    }
                    // Echoing the request name and id lets the managed side match this response to
                    // its pending request.
                    managedProxy.managedCallback.ReceiveNativeMessage(
                        ManagedProxy.MessageModes.Response.toString(),
                        requestName,
                        requestId,
                        contents
                    )
                }
            }
    }

    internal fun handleGetContactList(consumer: (GetContactListResponse) -> Unit) {
        // Clearing first keeps contacts from an earlier request out of this response; HashMap
        // iteration leaves the list order unspecified.
        contacts.clear()
        val contentResolver = activity.contentResolver
        // The selection keeps only email and phone rows, so each returned row carries exactly one
        // address or number in its data column.
        val contactsCursor = contentResolver.query(
            ContactsContract.Data.CONTENT_URI,
            arrayOf(
                ContactsContract.Data.CONTACT_ID,
                ContactsContract.Data.MIMETYPE,
                ContactsContract.Data.DISPLAY_NAME,
                ContactsContract.CommonDataKinds.Email.DATA,
                ContactsContract.CommonDataKinds.Phone.NUMBER
            ),
            "${ContactsContract.Data.MIMETYPE}=? OR ${ContactsContract.Data.MIMETYPE}=?",
            arrayOf(
                ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE,
                ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE
            ),
            null
        )
        if (contactsCursor == null) {
            // A null cursor still answers the caller, with an empty list because the map was just
            // cleared.
            consumer.invoke(GetContactListResponse(contacts.values.map { it.toJsonContact() }))
            return
        }
        try {
            val contactIdColumnIndex =
                contactsCursor.getColumnIndex(ContactsContract.Data.CONTACT_ID)
            val displayNameColumnIndex =
                contactsCursor.getColumnIndex(ContactsContract.Data.DISPLAY_NAME)
            // Email.DATA and Phone.NUMBER both alias DATA1, so this single column holds either the
            // address or the number, distinguished by the mime type.
            val dataColumnIndex = contactsCursor.getColumnIndex(ContactsContract.Data.DATA1)
            val mimeTypeColumnIndex = contactsCursor.getColumnIndex(ContactsContract.Data.MIMETYPE)
            while (contactsCursor.moveToNext()) {
                val contactId = contactsCursor.getLong(contactIdColumnIndex)
                val displayName = contactsCursor.getString(displayNameColumnIndex)
                val data = contactsCursor.getString(dataColumnIndex)
                val mimeType = contactsCursor.getString(mimeTypeColumnIndex)

                handleContactInfo(contactId, displayName, data, mimeType)
            }
        } finally {
            // The cursor is closed even if reading a row throws, and the consumer is then never
            // invoked.
            contactsCursor.close()
        }
        consumer.invoke(GetContactListResponse(contacts.values.map { it.toJsonContact() }))
    }

    private fun handleContactInfo(
        contactId: Long,
        displayName: String?,
        data: String?,
        mimeType: String?
    ) {
        getContact(contactId).apply {
            setContactName(displayName)
            registerData(data, mimeType)
        }
    }

    private fun getContact(contactId: Long): Contact {
        // The first row for an id creates and stores the Contact, and later rows for that id reuse
        // it.
        return contacts[contactId] ?: Contact(contactId).also { contacts[contactId] = it }
    }
}
