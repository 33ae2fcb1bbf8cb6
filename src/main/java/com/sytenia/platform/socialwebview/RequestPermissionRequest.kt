/*
 * Serializable request that names the permission type to ask for.
 */
package com.sytenia.platform.socialwebview

import kotlinx.serialization.Serializable

@Serializable
class RequestPermissionRequest(
    val PermissionType: String)
