// Part of the stand-in for the OpenVPN engine (see core/OpenVPNService.kt): starts and stops its
// service and holds the one status listener of the process.
package de.blinkt.openvpn

import android.content.Context
import android.content.Intent
import de.blinkt.openvpn.core.OpenVPNService

class VPNHelper(private val context: Context) {
    companion object {
        @Volatile
        internal var listener: OnVPNStatusChangeListener? = null

        @JvmStatic
        fun clearOnVPNStatusChangeListener() {
            listener = null
        }
    }

    fun setOnVPNStatusChangeListener(listener: OnVPNStatusChangeListener) {
        VPNHelper.listener = listener
    }

    fun startVPN(
        config: String,
        username: String,
        password: String,
        bypassPackages: List<String>,
        allowlistPackages: List<String>
    ) {
        context.startService(
            Intent(context, OpenVPNService::class.java)
                .setAction(OpenVPNService.ACTION_START)
                .putExtra("config", config)
                .putExtra("username", username)
                .putExtra("password", password)
                .putStringArrayListExtra("bypassPackages", ArrayList(bypassPackages))
                .putStringArrayListExtra("allowlistPackages", ArrayList(allowlistPackages))
        )
    }

    fun stopVPN() {
        context.startService(Intent(context, OpenVPNService::class.java).setAction(OpenVPNService.ACTION_STOP))
    }
}
