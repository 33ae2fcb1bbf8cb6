package com.sytenia.platform.socialwebview

/**
 * The constant's name is what PermissionStatusResponse carries to the managed layer.
 */
enum class PermissionStatus {
    Granted,
    Denied,
}
