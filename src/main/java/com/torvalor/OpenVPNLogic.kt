/*
 * Holds the VPN control that needs an Android Context. reconnectToVPN toggles the tunnel through
 * VPNHelper, using client.ovpn from the app's files directory. The status checks read
 * OpenVPNService's static status string and uppercase it before comparing. The other two methods
 * start or stop BackgroundService only when isServiceRunning reports the opposite state.
 */
package com.torvalor

import android.content.Context
import android.content.Intent
import android.os.Build
import de.blinkt.openvpn.VPNHelper
import de.blinkt.openvpn.core.OpenVPNService
import java.io.File
import java.io.IOException
import java.util.Locale
import kotlin.io.readText
import kotlin.text.Charsets

class OpenVPNLogic(private val context: Context) {
    
    @Throws(IOException::class)
    fun reconnectToVPN(username: String, password: String, bypassPackages: List<String>,allowlistPackages: List<String>) {
        // Service State
        val serviceRunning = isServiceRunning(context, OpenVPNService::class.java); 
        
        // The file is read before the start-or-stop decision, so a missing or unreadable file
        // throws IOException even when the call would only stop the VPN.
        val ovpnData = File(context.filesDir, "client.ovpn").readText(Charsets.UTF_8);
        // Initialize VPNHelper
        val vpnHelper = VPNHelper(context)
        
        // It starts only when both checks report idle. For example, if the service is not running
        // but the status is "CONNECTING", this branch stops the VPN.
        if(serviceRunning == false && isOpenVpnConnectionActiveOrStarting() == false) {
            vpnHelper.startVPN(ovpnData, username, password, bypassPackages, allowlistPackages);
        } else {
           vpnHelper.stopVPN();
        }
    }
    
    private fun isOpenVpnConnectionActiveOrStarting(): Boolean {
        return try {
            val status = OpenVPNService.getStatus()
            // Locale.US keeps the uppercasing independent of the device language, so the
            // comparisons against the labels below still match.
            when (status.uppercase(Locale.US)) {
                "CONNECTED",
                "CONNECTING",
                "RECONNECTING",
                "WAIT",
                "AUTH",
                "GET_CONFIG",
                "ASSIGN_IP",
                "ADD_ROUTES",
                "TCP_CONNECT",
                "RESOLVE" -> true
                else -> false
            }
        } catch (_: Exception) {
            // Any exception from reading the status counts as idle, which lets reconnectToVPN
            // start the VPN.
            false
        }
    }
    
    fun isServiceConnected(): Boolean {
        return try {
            val status = OpenVPNService.getStatus()
            // Only the exact CONNECTED state counts here. Transitional states such as CONNECTING
            // give false.
            status.uppercase(Locale.US) == "CONNECTED"
        } catch (_: Exception) {
            false
        }
    }
    
    // Activate foreground service to continuously maintain the connection
    fun startBackgroundService() {
        val intent = Intent(this.context, BackgroundService::class.java)
        val serviceRunning = isServiceRunning(context, BackgroundService::class.java)
        
        if (serviceRunning) {
            return
        }
        
        // From Android 8.0 a service that will run in the foreground is started with
        // startForegroundService, and it must then call startForeground promptly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            this.context.startForegroundService(intent)
        } else {
            this.context.startService(intent)
        }
    }
    
    // Stop the foreground service if it exists
    fun stopBackgroundService() {
        val serviceRunning = isServiceRunning(context, BackgroundService::class.java);
        if (!serviceRunning) {
            return
        }
        
        val intent = Intent(this.context, BackgroundService::class.java)
        this.context.stopService(intent)
    }
}
