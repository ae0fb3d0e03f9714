package com.sytenia.platform.socialwebview

/**
 * The name of the status is what is sent to the managed layer.
 */
enum class PermissionStatus {
    Granted,
    Denied,
}
