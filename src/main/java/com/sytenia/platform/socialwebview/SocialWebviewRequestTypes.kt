/*
 * Holds the string names of three request types as compile-time constants.
 */
package com.sytenia.platform.socialwebview

object SocialWebviewRequestTypes {
    const val COPY_TO_CLIPBOARD = "CopyToClipboard"
    const val REQUEST_PERMISSION = "RequestPermission"
    const val HAS_PERMISSION = "HasPermission"
}
