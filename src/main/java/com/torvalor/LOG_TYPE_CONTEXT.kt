/*
 * String tags for log categories; LogFileLogic writes the chosen tag in brackets ahead of each
 * message.
 */
package com.torvalor

class LOG_TYPE_CONTEXT {
    companion object {
        const val FAST_CONNECT = "FAST_CONNECT"
        const val API_MIRROR = "API_MIRROR"
        const val VPN_PROTOCOL = "VPN_PROTOCOL"
        const val PROXY = "PROXY"
        const val NETWORK_ERROR = "NETWORK_ERROR"
        const val API_REQUEST = "API_REQUEST"
    }
}
