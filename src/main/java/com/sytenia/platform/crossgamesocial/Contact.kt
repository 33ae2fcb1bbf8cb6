/*
 * Accumulates one contact's name, emails and phone numbers from contact data rows that share a
 * contact id, then converts them to a JsonContact. The sets drop duplicate values, and rows with
 * empty data or unknown types are logged and skipped.
 */
package com.sytenia.platform.crossgamesocial

import android.provider.ContactsContract.CommonDataKinds

class Contact(val contactId: Long) {
    var displayName = ""
    var emails = HashSet<String>()
    var phoneNumbers = HashSet<String>()

    fun setContactName(name: String?) {
        if (name.isNullOrEmpty()) {
            return
        }

        // A later non-empty name replaces the earlier one, and the change is only logged.
        if (displayName.isNotEmpty() && displayName != name) {
            CgsLog.verbose { "Contact with id $contactId already has a different name. Replacing old name: $displayName" }
        }

        displayName = name
    }

    fun registerData(data: String?, type: String?) {
        if (type.isNullOrEmpty()) {
            CgsLog.warning { "Missing type for contact id $contactId" }
            return
        }

        if (data.isNullOrEmpty()) {
            CgsLog.warning { "Missing data for contact id $contactId" }
            return
        }


        when (type) {
            CommonDataKinds.Phone.CONTENT_ITEM_TYPE -> phoneNumbers.add(data)
            CommonDataKinds.Email.CONTENT_ITEM_TYPE -> emails.add(data)
            else -> CgsLog.warning { "Unrecognized type $type for contact id $contactId" }
        }
    }

    /**
     * Copies the sets into lists whose order follows HashSet iteration and is not sorted.
     */
    fun toJsonContact(): JsonContact {
        return JsonContact(
            contactId,
            displayName,
            emails.toMutableList(),
            phoneNumbers.toMutableList(),
        )
    }
}
