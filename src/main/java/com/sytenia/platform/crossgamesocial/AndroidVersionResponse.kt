/*
 * Serializable payload holding one integer Android version under the key AndroidVersion.
 */
package com.sytenia.platform.crossgamesocial

import kotlinx.serialization.Serializable

@Serializable
data class AndroidVersionResponse(
    val AndroidVersion: Int,
)
