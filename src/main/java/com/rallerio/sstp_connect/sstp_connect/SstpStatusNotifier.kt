/*
 * Keeps one status listener, which each set call replaces and null clears, and hands each status
 * to it.
 */
package com.rallerio.sstp_connect.sstp_connect

object SstpStatusNotifier {
    private var listener: OnSstpStatusChangeListener? = null

    @Synchronized
    fun setOnSstpStatusChangeListener(listener: OnSstpStatusChangeListener?) {
        this.listener = listener
    }

    /**
     * With no listener set, the status is dropped.
     */
    fun notifyStatus(status: String) {
        listener?.onSstpStatusChanged(status)
    }
}
