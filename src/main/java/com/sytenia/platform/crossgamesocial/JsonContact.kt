/*
 * Serialized form of one contact, with property names used verbatim as JSON keys.
 */
package com.sytenia.platform.crossgamesocial

import kotlinx.serialization.Serializable

@Serializable
class JsonContact(
    var ContactId: Long,
    var DisplayName: String,
    var Emails: MutableList<String>,
    var PhoneNumbers: MutableList<String>
)
