/*
 * Names the two permission types as string constants.
 */
package com.sytenia.platform.socialwebview

object PermissionTypes {
    const val LocationWhenInUse = "LocationWhenInUse"
    const val Notifications = "Notifications"
}
