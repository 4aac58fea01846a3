package com.torvalor

/**
 * Alert type strings passed to `notifyAlert`.
 */
object SignBoxServiceAlertType {
    const val SERVICE = "service"
}
