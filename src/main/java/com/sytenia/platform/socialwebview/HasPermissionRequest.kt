/*
 * Serializable request payload that holds a single PermissionType string.
 */
package com.sytenia.platform.socialwebview

import kotlinx.serialization.Serializable

@Serializable
class HasPermissionRequest(val PermissionType: String)
