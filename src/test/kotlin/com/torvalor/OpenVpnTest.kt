/*
 * Runs the OpenVPN module against a local socket. The tests cover configure, start, status check
 * and stop, a refused connection, the consent dialog and the reconnect logic. Starting needs the
 * profile written as client.ovpn, so each test that connects writes it first with this test's
 * port.
 */
package com.torvalor

import com.torvalor.host.AppHost
import de.blinkt.openvpn.core.OpenVPNService
import java.net.ServerSocket
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class OpenVpnTest {
    private val host = AppHost()
    private val server = ServerSocket(0)
    private val openVpn = host.module<OpenVPNManager>("OpenVPNManager")

    @After
    fun stop() {
        host.close()
        server.close()
    }

    /**
     * Configures with user and pass and false as the third argument, and returns the promise
     * without awaiting it.
     */
    private fun configure() = host.promise().also { openVpn.configure("user", "pass", false, it.promise) }

    @Test
    fun configureStartCheckAndStopThroughTheConnectionStatus() {
        assertEquals("configured", configure().value)
        // No profile has been written yet, so start must reject.
        assertTrue(host.promise().also { openVpn.start(it.promise) }.rejected)
        host.file("client.ovpn", "client\nremote 127.0.0.1 ${server.localPort}\n")
        host.module<ConnectionStatusManager>("ConnectionStatusManager").subscribeStatusVPNChanged("openvpn")
        assertEquals("connected", host.await(host.promise().also { openVpn.start(it.promise) }).value)
        assertTrue(host.isRunning(OpenVPNService::class.java))
        openVpn.checkStatus()
        // checkStatus sends the current state as a STATUS_CONNECTION event.
        assertEquals("STATUS_CONNECTION" to "CONNECTED", host.events.last())
        assertNotNull(host.promise().also { openVpn.getConnectedDate(it.promise) }.value)
        assertEquals("disconnected", host.await(host.promise().also { openVpn.stop(it.promise) }).value)
        assertFalse(host.isRunning(OpenVPNService::class.java))
        // After stop there is no connected date, so the promise resolves with null.
        assertNull(host.promise().also { openVpn.getConnectedDate(it.promise) }.value)
    }

    @Test
    fun aRefusedConnectionIsLoggedAndReportedAsAnError() {
        // Closed before the profile is written, so the port named in it has nothing listening.
        server.close()
        host.file("client.ovpn", "remote 127.0.0.1 ${server.localPort}\n")
        configure()
        host.module<ConnectionStatusManager>("ConnectionStatusManager").subscribeStatusVPNChanged("openvpn")
        openVpn.start(host.promise().promise)
        host.pump()
        Thread.sleep(300)
        // Real time for the connection attempt to fail, then 400 in host time for the held-back
        // ERROR event.
        host.passTime(400)
        assertEquals("STATUS_CONNECTION" to "ERROR", host.events.last())
        Thread.sleep(500)
        val log = host.await(host.promise().also { host.module<LogFileManager>("LogFileManager").read(it.promise) }).value as String
        // The log line names openvpn and the state and level the connection ended in.
        assertTrue(log, log.contains("[Error] [VPN_PROTOCOL] [openvpn] > LEVEL_NOTCONNECTED - NOPROCESS - "))
    }

    @Test
    fun consentIsAskedAndItsAnswerSettlesConfigure() {
        // Consent is answered negatively, and configure stays pending until the activity result
        // arrives.
        host.consent(false)
        val declined = configure()
        host.pump()
        assertFalse(declined.settled)
        // A declined result rejects with not configured; a granted one resolves configured.
        host.activityResult(false)
        assertEquals("not configured", declined.message)
        val granted = configure()
        host.activityResult(true)
        assertEquals("configured", granted.value)
    }

    @Test
    fun reconnectStartsWhenIdleAndStopsWhenRunning() {
        host.file("client.ovpn", "remote 127.0.0.1 ${server.localPort}\n")
        val logic = OpenVPNLogic(host.app)
        // The same call toggles: it starts the service when idle and stops it when it is running.
        logic.reconnectToVPN("user", "pass", emptyList(), emptyList())
        host.pump()
        assertTrue(host.isRunning(OpenVPNService::class.java))
        logic.reconnectToVPN("user", "pass", emptyList(), emptyList())
        host.pump()
        assertFalse(host.isRunning(OpenVPNService::class.java))
    }
}
