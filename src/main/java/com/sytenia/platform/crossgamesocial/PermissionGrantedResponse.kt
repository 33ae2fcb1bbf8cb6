/*
 * Serializable body holding one flag telling whether a permission was granted.
 */
package com.sytenia.platform.crossgamesocial

import kotlinx.serialization.Serializable

@Serializable
data class PermissionGrantedResponse(var PermissionGranted: Boolean)
