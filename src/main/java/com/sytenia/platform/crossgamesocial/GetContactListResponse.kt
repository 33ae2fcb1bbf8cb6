/*
 * Serializable payload holding the contact list returned to the managed layer.
 */
package com.sytenia.platform.crossgamesocial

import kotlinx.serialization.Serializable

@Serializable
class GetContactListResponse(val ContactList: List<JsonContact>)
