package com.torvalor

/**
 * Status strings passed to `notifyStatus`.
 */
object SignBoxServiceStatus {
    const val STOPPED = "stopped"
    const val STARTING = "starting"
    const val STARTED = "started"
    const val STOPPING = "stopping"
    const val ERROR = "error"
}
