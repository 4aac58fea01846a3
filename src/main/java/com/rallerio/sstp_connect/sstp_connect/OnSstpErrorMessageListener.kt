package com.rallerio.sstp_connect.sstp_connect

interface OnSstpErrorMessageListener {
    /**
     * Receives the reason an SSTP connection failed.
     */
    fun onSstpErrorMessage(message: String)
}
