/*
 * Runs a libbox service on the device's VPN tunnel while the service stays in the foreground. A
 * start intent reports STARTING, closes any earlier tunnel and box, and establishes a new tunnel.
 * It then hands the tunnel's file descriptor to libbox and reports STARTED; any failure raises an
 * alert, reports ERROR and stops the service. A stop intent closes both and reports STOPPING, then
 * STOPPED. The tunnel and box fields are the only state, and close() is the one place that
 * releases them.
 */
package com.torvalor

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Intent
import android.net.VpnService
import android.os.Build
import android.os.ParcelFileDescriptor
import androidx.core.app.NotificationCompat
import io.nekohasekai.libbox.BoxService
import io.nekohasekai.libbox.Libbox

/**
 * The VPN service that SignBoxManager starts and stops. It opens the device's tunnel and runs the
 * Sign-box config on it through libbox, reporting each step through SignBoxServiceStatusNotifier.
 */
class SignBoxVpnService : VpnService() {
    /**
     * Null whenever nothing is open. It is set only after establish succeeds, so close() can run
     * at any time.
     */
    private var tunnel: ParcelFileDescriptor? = null
    private var boxService: BoxService? = null

    companion object {
        private const val SERVICE_ID = 11
        private const val NOTIFICATION_CHANNEL_ID = "whox_sign_box_channel"
        const val ACTION_START = "com.torvalor.signbox.action.START"
        const val ACTION_STOP = "com.torvalor.signbox.action.STOP"
    }

    /**
     * With always-reconnect on, the system restarts the service with its last start intent.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Any other action, or a null intent, does neither, and the return value below is still
        // computed.
        when (intent?.action) {
            ACTION_START -> startTunnel(intent)
            ACTION_STOP -> stopTunnel()
        }
        // Read from the same intent, so a null intent or a missing extra yields START_NOT_STICKY.
        val canAlwaysReconnectToVPN = intent?.getBooleanExtra("canAlwaysReconnectToVPN", false) ?: false
        return if (canAlwaysReconnectToVPN) START_REDELIVER_INTENT else START_NOT_STICKY
    }

    override fun onDestroy() {
        close()
        super.onDestroy()
    }

    private fun startTunnel(intent: Intent) {
        SignBoxServiceStatusNotifier.notifyStatus(SignBoxServiceStatus.STARTING)
        // Closing first means a repeated start replaces the running box and tunnel instead of
        // leaving them open.
        close()
        try {
            startForeground(SERVICE_ID, createNotification())
            val builder = Builder()
                .setSession("WhoX")
                .addAddress("172.19.0.1", 30)
                .addRoute("0.0.0.0", 0)
            // The allow list wins; the bypass list applies only without one.
            val allowlistPackages = intent.getStringArrayListExtra("allowlistPackages").orEmpty()
            // Example: allow list [a] with bypass [b] routes only a; an empty allow list with
            // bypass [b] routes every app but b.
            if (allowlistPackages.isNotEmpty()) {
                allowlistPackages.forEach { builder.addAllowedApplication(it) }
            } else {
                intent.getStringArrayListExtra("bypassPackages").orEmpty()
                    .forEach { builder.addDisallowedApplication(it) }
            }
            // establish returns null when the app is not prepared for VPN. Throwing sends that
            // case down the catch path to ERROR.
            val establishedTunnel = builder.establish()
                ?: throw IllegalStateException("VPN interface could not be established")
            tunnel = establishedTunnel
            // The tunnel is stored before newService, so if newService or start() throws, the
            // catch's close() still closes the descriptor.
            boxService = Libbox.newService(intent.getStringExtra("configContent") ?: "", establishedTunnel.fd)
                .also { it.start() }
            SignBoxServiceStatusNotifier.notifyStatus(SignBoxServiceStatus.STARTED)
        } catch (e: Exception) {
            // e.message may be null; it is passed on as it is.
            SignBoxServiceAlertNotifier.notifyAlert(SignBoxServiceAlertType.SERVICE, e.message)
            SignBoxServiceStatusNotifier.notifyStatus(SignBoxServiceStatus.ERROR)
            close()
            // After a failed start the notification is removed and the service stops itself, while
            // listeners have already seen ERROR.
            stopForeground(STOP_FOREGROUND_REMOVE)
            stopSelf()
        }
    }

    private fun stopTunnel() {
        SignBoxServiceStatusNotifier.notifyStatus(SignBoxServiceStatus.STOPPING)
        close()
        stopForeground(STOP_FOREGROUND_REMOVE)
        stopSelf()
        // STOPPED is reported after stopSelf is requested; onDestroy's close() then finds both
        // fields already null.
        SignBoxServiceStatusNotifier.notifyStatus(SignBoxServiceStatus.STOPPED)
    }

    /**
     * The box is closed before the tunnel, while the descriptor it was given is still open.
     * Nulling each field turns a repeated call into a no-op.
     */
    private fun close() {
        boxService?.close()
        boxService = null
        tunnel?.close()
        tunnel = null
    }

    private fun createNotification(): Notification {
        // Notification channels exist only from API 26. Creating one again with the same id is
        // allowed, so this runs on every start.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            getSystemService(NotificationManager::class.java)?.createNotificationChannel(
                NotificationChannel(NOTIFICATION_CHANNEL_ID, "WhoX VPN", NotificationManager.IMPORTANCE_LOW)
            )
        }
        return NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_launcher_monochrome)
            .setContentTitle("WhoX")
            .setContentText("VPN is active")
            .setOngoing(true)
            .build()
    }
}
