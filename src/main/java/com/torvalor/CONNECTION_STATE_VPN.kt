/*
 * Holds VPN connection state names as string constants in a companion object; each value matches
 * its constant name.
 */
package com.torvalor

class CONNECTION_STATE_VPN {
    companion object {
        const val DISCONNECTED: String = "DISCONNECTED"
        const val CONNECTING: String = "CONNECTING"
        const val CONNECTED: String = "CONNECTED"
        const val SUCCESS_CONNECTED: String = "SUCCESS_CONNECTED"
        const val DISCONNECTING: String = "DISCONNECTING"
        const val REASSERTING: String = "REASSERTING"
        const val INVALID: String = "INVALID"
        const val ERROR: String = "ERROR"
    }
}
