// Part of the stand-in for the OpenVPN engine (see core/OpenVPNService.kt).
package de.blinkt.openvpn

interface OnVPNStatusChangeListener {
    fun onVPNStatusChanged(status: String)

    fun onConnectionStatusChanged(duration: String, lastPacketReceive: String, byteIn: String, byteOut: String)
}
