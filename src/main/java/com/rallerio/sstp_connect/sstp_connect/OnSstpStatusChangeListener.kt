package com.rallerio.sstp_connect.sstp_connect

interface OnSstpStatusChangeListener {
    /**
     * Receives the SSTP connection's new status as a string.
     */
    fun onSstpStatusChanged(status: String)
}
