/*
 * Keeps a foreground service with a low-importance, non-dismissible notification running on
 * Android O and later. It relays VPN status from the protocol stored in StorageGetter as an
 * app-local broadcast. onCreate and each start swap the OpenVPN or SSTP listener registered with
 * VpnProtocolStatusDispatcher under fixed owner keys. onCreate also registers a ForegroundService
 * receiver for connectivity and status broadcasts. The notification's Off action restarts this
 * service with ACTION_STOP_BACKGROUND, which stops it. onDestroy removes the listeners and the
 * receiver.
 */
package com.torvalor

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import androidx.core.app.NotificationCompat
import com.rallerio.sstp_connect.sstp_connect.OnSstpStatusChangeListener
import de.blinkt.openvpn.OnVPNStatusChangeListener

class BackgroundService : Service() {
    private var serviceReceiver: ForegroundService? = null
    private lateinit var storageGetter: StorageGetter

    /**
     * Maps SSTP states to three broadcast values: "denied", "no_connection" and "error" all become
     * "error". Any other state sends nothing.
     */
    private val sstpVPNStatusListener = object : OnSstpStatusChangeListener {
        override fun onSstpStatusChanged(status: String) {
            when (status) {
                "disconnected" -> notifyVPNStatusChanged("disconnected")
                "connected" -> notifyVPNStatusChanged("connected")
                "denied",
                "no_connection",
                "error" -> notifyVPNStatusChanged("error")
            }
        }
    }

    private val openVPNStatusListener = object : OnVPNStatusChangeListener {
        override fun onVPNStatusChanged(status: String) {
            when (status) {
                "disconnected" -> notifyVPNStatusChanged("disconnected")
                "connected" -> notifyVPNStatusChanged("connected")
                "denied",
                "no_connection",
                "error" -> notifyVPNStatusChanged("error")
            }
        }

        // Traffic statistics are ignored; only state changes are relayed.
        override fun onConnectionStatusChanged(
            duration: String,
            lastPacketReceive: String,
            byteIn: String,
            byteOut: String
        ) = Unit
    }

    companion object {
        private const val SERVICE_ID = 10
        private const val NOTIFICATION_CHANNEL_ID = "whox_vpn_channel"
        private const val ACTION_STOP_BACKGROUND = "com.torvalor.action.STOP_BACKGROUND"
        /**
         * Owner keys let the dispatcher replace or remove this service's listeners by key, without
         * holding a listener reference.
         */
        private const val OPEN_VPN_LISTENER_OWNER = "BackgroundService:OpenVPN"
        private const val SSTP_LISTENER_OWNER = "BackgroundService:SSTP"
        private const val SIGN_BOX_LISTENER_OWNER = "BackgroundService:SignBox"

        /**
         * Lives in the companion, so its value persists across service instances in the same
         * process.
         */
        var currentProtocol: String = ""
        const val ACTION_VPN_STATUS_CHANGED = "com.torvalor.ACTION_VPN_STATUS_CHANGED"
        const val EXTRA_VPN_STATUS = "extra_vpn_status"
    }

    override fun onCreate() {
        super.onCreate()
        storageGetter = StorageGetter.getInstance()
        startInForegroundSafely()
        // Passing true resubscribes even when the stored protocol equals currentProtocol. The
        // value may be left from an earlier instance whose listener objects differ from this
        // one's.
        syncProtocolStatusListener(restartIfSame = true)
        registerServiceReceiver()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Stop request from the notification action. START_NOT_STICKY keeps the system from
        // recreating the service.
        if (intent?.action == ACTION_STOP_BACKGROUND) {
            stopForegroundSafely()
            stopSelf()
            return START_NOT_STICKY
        }

        // Repeated starts re-post the foreground notification but rebind listeners only when the
        // stored protocol has changed.
        startInForegroundSafely()
        syncProtocolStatusListener(restartIfSame = false)
        return START_STICKY
    }

    override fun onDestroy() {
        unsubscribeProtocolStatusListener()
        super.onDestroy()
        try {
            // Exceptions from unregistering, such as for a receiver that was never registered, are
            // swallowed.
            serviceReceiver?.let {
                applicationContext?.unregisterReceiver(it)
                serviceReceiver = null
            }

        } catch (e: Exception) {

        }
        stopForeground(STOP_FOREGROUND_REMOVE)
    }

    /**
     * Called when a foreground-service time limit is reached. The service drops its notification
     * and stops for this start id.
     */
    override fun onTimeout(startId: Int) {
        stopForegroundSafely()
        stopSelf(startId)
    }

    override fun onTimeout(startId: Int, fgsType: Int) {
        stopForegroundSafely()
        stopSelf(startId)
    }

    override fun onBind(intent: Intent?): IBinder? = null

    /**
     * Registered on the application context, so onDestroy unregisters it there. On Android 13 and
     * later it is marked not exported.
     */
    private fun registerServiceReceiver() {
        try {
            serviceReceiver = ForegroundService()
            val intentFilter = IntentFilter().apply {
                addAction("android.net.conn.CONNECTIVITY_CHANGE")
                addAction(ACTION_VPN_STATUS_CHANGED)
            }


            serviceReceiver?.let {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    applicationContext.registerReceiver(it, intentFilter, RECEIVER_NOT_EXPORTED)
                } else {
                    applicationContext.registerReceiver(it, intentFilter)
                }
            }
        } catch (e: Exception) {

        }
    }

    private fun notifyVPNStatusChanged(status: String) {
        sendBroadcast(Intent(ACTION_VPN_STATUS_CHANGED).apply {
            // Setting the package limits delivery to receivers in this app, such as the one
            // registered above.
            `package` = packageName
            putExtra(EXTRA_VPN_STATUS, status)
        })
    }

    private fun subscribeProtocolStatusListener() {
        // Only "openvpn" and "sstp" attach a listener. The listed other protocols and any unknown
        // value attach nothing.
        when (currentProtocol) {
            "openvpn" -> VpnProtocolStatusDispatcher.addOpenVpnListener(
                OPEN_VPN_LISTENER_OWNER,
                applicationContext,
                openVPNStatusListener
            )
            "sstp" -> VpnProtocolStatusDispatcher.addSstpListener(SSTP_LISTENER_OWNER, sstpVPNStatusListener)
            // No status listener is attached for these protocols
            "ss2022", "hysteria2", "vless-ws", "reality" -> Unit
        }
    }

    private fun unsubscribeProtocolStatusListener() {
        // Every owner key is removed, so switching protocols leaves no earlier listener behind.
        VpnProtocolStatusDispatcher.removeOpenVpnListener(OPEN_VPN_LISTENER_OWNER)
        VpnProtocolStatusDispatcher.removeSstpListener(SSTP_LISTENER_OWNER)
        VpnProtocolStatusDispatcher.removeSignBoxListener(SIGN_BOX_LISTENER_OWNER)
    }

    private fun syncProtocolStatusListener(restartIfSame: Boolean) {
        val protocol = storageGetter.getCurrentProtocol()
        // Example: stored "sstp" with currentProtocol "sstp" and restartIfSame false returns
        // early. Stored "openvpn" instead removes all listeners and attaches the OpenVPN one.
        if (!restartIfSame && protocol == currentProtocol) return

        unsubscribeProtocolStatusListener()
        currentProtocol = protocol
        subscribeProtocolStatusListener()
    }

    private fun startInForegroundSafely() {
        // Before Android O, neither a channel nor a foreground start is made.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return
        }

        createNotificationChannel()
        val notification = createNotification()

        try {
            // Android 14 and later take an explicit foreground service type; the system-exempted
            // type is used here.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                startForeground(
                    SERVICE_ID,
                    notification,
                    ServiceInfo.FOREGROUND_SERVICE_TYPE_SYSTEM_EXEMPTED
                )
            } else {
                startForeground(SERVICE_ID, notification)
            }
        } catch (e: Exception) {
            // If the system refuses the foreground start, the service stops itself.
            stopSelf()
        }
    }

    private fun stopForegroundSafely() {
        stopForeground(STOP_FOREGROUND_REMOVE)
    }

    private fun createNotificationChannel() {
        val channel = NotificationChannel(
            NOTIFICATION_CHANNEL_ID,
            "WhoX VPN Service",
            NotificationManager.IMPORTANCE_LOW
        ).apply {
            description = "Keeps VPN connection active"
            setShowBadge(false)
            setSound(null, null)
            enableVibration(false)
        }

        val manager = getSystemService(NotificationManager::class.java)
        manager?.createNotificationChannel(channel)
    }

    private fun createNotification(): Notification {
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent for the Off action on
        // every notification built.
        val stopIntent = PendingIntent.getService(
            this,
            0,
            Intent(this, BackgroundService::class.java).setAction(ACTION_STOP_BACKGROUND),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )

        return NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_launcher_monochrome)
            .setContentTitle("WhoX")
            .setContentText("Constant reconnection is active")
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .setOngoing(true) // non dismissible
            .setCategory(Notification.CATEGORY_SERVICE)
            .addAction(
                android.R.drawable.ic_menu_close_clear_cancel,
                "Off",
                stopIntent
            )
            .setSound(null)
            .setVibrate(null)
            .build()
            .apply {
                // FLAG_NO_CLEAR keeps clear-all actions from removing the notification.
                flags = flags or Notification.FLAG_NO_CLEAR
            }
    }
}
