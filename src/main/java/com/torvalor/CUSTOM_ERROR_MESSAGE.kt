/*
 * Holds readable error message strings as companion constants, with NONE meaning no error.
 */
package com.torvalor

class CUSTOM_ERROR_MESSAGE {
    companion object {
        const val NONE: String = "None"
        const val RECONNECTION: String = "Reconnection error"
        const val NETWORK_CONNECTION: String = "Network connection error"
        const val API_IS_BLOCKED: String = "API is blocked"
    }
}
