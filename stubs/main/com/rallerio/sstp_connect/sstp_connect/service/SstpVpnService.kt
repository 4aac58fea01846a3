// Stand-in for the SSTP client's tunnel service, which can't be had here. It opens a TCP
// connection to the host and port that SSTPLogic stored and keeps the state preferences that the
// app reads; it speaks no SSTP, builds no tunnel and carries no traffic.
package com.rallerio.sstp_connect.sstp_connect.service

import android.app.Service
import android.content.Intent
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import androidx.preference.PreferenceManager
import com.rallerio.sstp_connect.sstp_connect.SstpErrorMessageNotifier
import com.rallerio.sstp_connect.sstp_connect.SstpStatusNotifier
import com.rallerio.sstp_connect.sstp_connect.preference.OscPrefKey
import com.rallerio.sstp_connect.sstp_connect.preference.accessor.setBooleanPrefValue
import com.rallerio.sstp_connect.sstp_connect.preference.accessor.setStringPrefValue
import java.net.InetSocketAddress
import java.net.Socket
import kotlin.concurrent.thread

class SstpVpnService : Service() {
    private var socket: Socket? = null
    private val prefs by lazy { PreferenceManager.getDefaultSharedPreferences(this) }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        when (intent?.action) {
            "com.rallerio.sstp_connect.sstp_connect.connect" -> connect()
            "com.rallerio.sstp_connect.sstp_connect.disconnect" -> disconnect()
        }
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        socket?.close()
        super.onDestroy()
    }

    private fun connect() {
        val hostname = prefs.getString(OscPrefKey.HOME_HOSTNAME.name, "") ?: ""
        val port = prefs.getInt(OscPrefKey.SSL_PORT.name, 443)
        SstpStatusNotifier.notifyStatus("connecting")
        thread {
            val result = runCatching { Socket().apply { connect(InetSocketAddress(hostname, port), 10_000) } }
            Handler(Looper.getMainLooper()).post {
                result.onSuccess {
                    socket = it
                    setBooleanPrefValue(true, OscPrefKey.ROOT_STATE, prefs)
                    setStringPrefValue("Connected to $hostname:$port", OscPrefKey.HOME_STATUS, prefs)
                    SstpStatusNotifier.notifyStatus("connected")
                }.onFailure {
                    SstpErrorMessageNotifier.notifyErrorMessage(it.message ?: it.toString())
                    SstpStatusNotifier.notifyStatus("error")
                }
            }
        }
    }

    private fun disconnect() {
        SstpStatusNotifier.notifyStatus("disconnecting")
        socket?.close()
        socket = null
        setBooleanPrefValue(false, OscPrefKey.ROOT_STATE, prefs)
        setStringPrefValue("", OscPrefKey.HOME_STATUS, prefs)
        SstpStatusNotifier.notifyStatus("disconnected")
        stopSelf()
    }
}
