/*
 * Drives the background service that keeps the SSTP tunnel alive. One test turns on
 * always-reconnect through the SSTP module, then checks the service's notification and its Off
 * action. The others save an SSTP state in storage, start the service and feed it an SSTP error.
 * They then check whether the SSTP service is brought back, depending on the network the host
 * reports.
 */
package com.torvalor

import android.content.Intent
import androidx.preference.PreferenceManager
import com.facebook.react.bridge.JavaOnlyMap
import com.rallerio.sstp_connect.sstp_connect.SstpStatusNotifier
import com.rallerio.sstp_connect.sstp_connect.service.SstpVpnService
import com.torvalor.host.AppHost
import java.net.ServerSocket
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class BackgroundServiceTest {
    private val host = AppHost()
    /**
     * Bound to port 0 so the system picks a free port, which the tests pass on as the server's
     * port; it is closed in stop().
     */
    private val server = ServerSocket(0)
    private val prefs = PreferenceManager.getDefaultSharedPreferences(host.app)

    @After
    fun stop() {
        host.close()
        server.close()
    }

    @Test
    fun alwaysReconnectShowsItsNotificationUntilOff() {
        val sstp = host.module<SstpVpnManager>("SstpVpnManager")
        // canAlwaysReconnectToVPN true is the setting under test, the one that puts the background
        // service's notification up.
        sstp.configure(JavaOnlyMap.of("username", "user", "password", "pass", "canAlwaysReconnectToVPN", true), null)
        sstp.setServer("127.0.0.1", "${server.localPort}")
        host.module<ConnectionStatusManager>("ConnectionStatusManager").subscribeStatusVPNChanged("sstp")
        host.await(host.promise().also { sstp.start(it.promise) })
        // Null means the background service never went to the foreground, and the !! then fails
        // the test.
        val notification = host.foregroundNotification(BackgroundService::class.java.name)!!
        assertEquals("WhoX", notification.extras.getString("android.title"))
        assertEquals("Constant reconnection is active", notification.extras.getString("android.text"))
        // Tapping the notification's Off action must stop the background service.
        host.tap("Off")
        assertFalse(host.isRunning(BackgroundService::class.java))
    }

    /** The saved SSTP state, the background service listening to it, and then an error from the tunnel. */
    private fun errorWithSavedState(network: String) {
        // The stored value is JSON inside a JSON string, hence the escaped inner quotes. It
        // carries protocol sstp, saved credentials and the last server with this test's port.
        host.storage(
            "persist:root",
            """{"vpnProtocol":"{\"protocol\":\"sstp\",\"auth\":{\"username\":\"saved\",\"password\":\"pw\"},""" +
                """\"lastConfiguredServer\":{\"hostname\":\"127.0.0.1\",\"port\":\"${server.localPort}\"}}"}"""
        )
        host.network(network)
        host.app.startForegroundService(Intent(host.app, BackgroundService::class.java))
        host.pump()
        // The error is reported only after the service started and the queue was pumped, so the
        // service's listener is already in place.
        SstpStatusNotifier.notifyStatus("error")
        host.pump()
    }

    @Test
    fun anErrorReconnectsFromTheSavedState() {
        errorWithSavedState("wifi")
        assertTrue(host.isRunning(SstpVpnService::class.java))
        assertEquals("saved", prefs.getString("HOME_USERNAME", null))
        // Polls for up to 5000 ms of wall-clock time, advancing the host by 10 each round, until
        // ROOT_STATE turns true.
        val deadline = System.currentTimeMillis() + 5000
        while (!prefs.getBoolean("ROOT_STATE", false) && System.currentTimeMillis() < deadline) host.passTime(10)
        assertTrue(prefs.getBoolean("ROOT_STATE", false))
    }

    @Test
    fun noReconnectWithoutANetworkOrOverAnActiveVpn() {
        errorWithSavedState("none")
        assertFalse(host.isRunning(SstpVpnService::class.java))
        // A second error, now with the network reported as vpn, must not start SSTP either.
        host.network("vpn")
        SstpStatusNotifier.notifyStatus("error")
        host.pump()
        assertFalse(host.isRunning(SstpVpnService::class.java))
    }
}
