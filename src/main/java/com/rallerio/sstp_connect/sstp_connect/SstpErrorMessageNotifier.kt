package com.rallerio.sstp_connect.sstp_connect

/**
 * Holds one error listener. A new one replaces the previous one, and null removes it.
 */
object SstpErrorMessageNotifier {
    private var listener: OnSstpErrorMessageListener? = null

    @Synchronized
    fun setOnSstpErrorMessageListener(listener: OnSstpErrorMessageListener?) {
        this.listener = listener
    }

    fun notifyErrorMessage(message: String) {
        listener?.onSstpErrorMessage(message)
    }
}
