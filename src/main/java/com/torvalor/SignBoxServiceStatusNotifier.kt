package com.torvalor

/**
 * Holds one status listener, replaceable or clearable with null. `notifyStatus` forwards each
 * status string to it.
 */
object SignBoxServiceStatusNotifier {
    private var listener: OnSignBoxServiceStatusChangeListener? = null

    @Synchronized
    fun setOnSignBoxServiceStatusChangeListener(listener: OnSignBoxServiceStatusChangeListener?) {
        this.listener = listener
    }

    fun notifyStatus(status: String) {
        listener?.onSignBoxServiceStatusChanged(status)
    }
}
