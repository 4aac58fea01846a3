// Stand-in for the OpenVPN engine's service, whose openvpn binary is built for Android devices
// only. It opens a TCP connection to the config's "remote HOST PORT" and reports the states the
// app listens to; it builds no tunnel and carries no traffic.
package de.blinkt.openvpn.core

import android.app.Service
import android.content.Intent
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import de.blinkt.openvpn.VPNHelper
import java.io.IOException
import java.net.InetSocketAddress
import java.net.Socket
import java.net.UnknownHostException
import kotlin.concurrent.thread

class OpenVPNService : Service() {
    private var socket: Socket? = null

    companion object {
        const val ACTION_START = "de.blinkt.openvpn.START"
        const val ACTION_STOP = "de.blinkt.openvpn.STOP"

        @Volatile
        private var status = "DISCONNECTED"

        @JvmStatic
        fun getStatus(): String = status
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        when (intent?.action) {
            ACTION_START -> connect(intent.getStringExtra("config") ?: "")
            ACTION_STOP -> disconnect()
        }
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        socket?.close()
        super.onDestroy()
    }

    private fun connect(config: String) {
        // Only the first "remote" line that gives both host and port is used, and it is always
        // dialled over TCP; OpenVPN itself accepts "remote HOST" with default port 1194 and
        // defaults to UDP, while such a line here ends in "no remote in the config".
        val remote = config.lines().map { it.trim().split(Regex("\\s+")) }
            .firstOrNull { it.size >= 3 && it[0] == "remote" }
        report("connecting")
        thread {
            val result = runCatching {
                if (remote == null) throw IOException("no remote in the config")
                Socket().apply { connect(InetSocketAddress(remote[1], remote[2].toInt()), 10_000) }
            }
            Handler(Looper.getMainLooper()).post {
                result.onSuccess {
                    socket = it
                    report("connected")
                }.onFailure {
                    val level = if (it is UnknownHostException) ConnectionStatus.LEVEL_NONETWORK else ConnectionStatus.LEVEL_NOTCONNECTED
                    VpnStatus.updateState("NOPROCESS", it.message ?: it.toString(), level)
                    report("error")
                }
            }
        }
    }

    private fun disconnect() {
        report("disconnecting")
        socket?.close()
        socket = null
        report("disconnected")
        stopSelf()
    }

    private fun report(newStatus: String) {
        status = newStatus.uppercase()
        VPNHelper.listener?.onVPNStatusChanged(newStatus)
    }
}
