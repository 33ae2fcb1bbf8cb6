/*
 * Serializable reply that carries a permission status as a string.
 */
package com.sytenia.platform.socialwebview

import kotlinx.serialization.Serializable

@Serializable
data class PermissionStatusResponse(var PermissionStatus: String)
