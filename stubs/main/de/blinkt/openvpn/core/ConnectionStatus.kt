// Part of the stand-in for the OpenVPN engine (see OpenVPNService.kt).
package de.blinkt.openvpn.core

enum class ConnectionStatus {
    LEVEL_NOTCONNECTED,
    LEVEL_AUTH_FAILED,
    LEVEL_NONETWORK,
}
