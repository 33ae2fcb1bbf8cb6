/*
 * Each constant is a request name that a manager passes when registering its handler with the
 * proxy, grouped by feature.
 */
package com.sytenia.platform.crossgamesocial

// Request names exchanged with the native side

object CgsRequestTypes {
    const val GET_ANDROID_VERSION = "GetAndroidVersion"

    const val OPEN_APP_SETTINGS = "OpenAppSettings"

    const val HAS_READ_CONTACT_PERMISSION = "HasReadContactPermission"
    const val REQUEST_READ_CONTACT_PERMISSION = "RequestReadContactPermission"
    const val GET_CONTACT_LIST = "GetContactList"

    const val SEND_SMS = "SendSms"
}
