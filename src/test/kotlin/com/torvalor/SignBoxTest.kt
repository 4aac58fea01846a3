/*
 * Tests SignBoxManager end to end on Robolectric through AppHost, which builds the React Native
 * modules by name, records emitted events and runs started services on the main looper. Each call
 * gets a HostPromise. Calls that settle during the call are read at once, while start and stop go
 * through host.await, which advances the looper in 10 ms steps for up to 15 seconds. The After
 * hook closes the host, so services still running are destroyed before the next test.
 */
package com.torvalor

import com.facebook.react.bridge.JavaOnlyArray
import com.torvalor.host.AppHost
import com.torvalor.host.ShadowVpnServiceBuilder
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SignBoxTest {
    private val host = AppHost()
    private val signBox = host.module<SignBoxManager>("SignBoxManager")
    /**
     * The smallest config these tests start with is one tun inbound and one direct outbound,
     * passed as a JSON string.
     */
    private val config = """{"inbounds": [{"type": "tun"}], "outbounds": [{"type": "direct"}]}"""

    @After
    fun stop() = host.close()

    private fun start() = host.await(host.promise().also { signBox.start(it.promise) })

    @Test
    fun configureStartCheckAndStopOverTheTunnelWithItsApps() {
        // Reading value straight away expects configure to settle inside the call, with no looper
        // work.
        assertEquals("configured", host.promise().also { signBox.configure(config, false, it.promise) }.value)
        host.module<ConnectionStatusManager>("ConnectionStatusManager").subscribeStatusVPNChanged("vless-ws")
        signBox.setAllowList(JavaOnlyArray.of("org.example.maps"))
        assertEquals("connected", start().value)
        assertEquals(listOf("org.example.maps"), ShadowVpnServiceBuilder.established!!.allowedApplications)
        signBox.checkStatus()
        assertEquals("STATUS_CONNECTION" to "CONNECTED", host.events.last())
        assertEquals("disconnected", host.await(host.promise().also { signBox.stop(it.promise) }).value)
        assertFalse(host.isRunning(SignBoxVpnService::class.java))
        // This is set after the stop, so the next start must show the bypass app as disallowed and
        // no allowed apps left over from the earlier allow list.
        signBox.setBypassList(JavaOnlyArray.of("org.example.chat"))
        assertEquals("connected", start().value)
        assertEquals(listOf("org.example.chat"), ShadowVpnServiceBuilder.established!!.disallowedApplications)
        assertTrue(ShadowVpnServiceBuilder.established!!.allowedApplications.isEmpty())
    }

    private fun readLog(): String {
        // The test waits real time, not looper time, before LogFileManager reads the log back.
        Thread.sleep(500)
        return host.await(host.promise().also { host.module<LogFileManager>("LogFileManager").read(it.promise) }).value as String
    }

    @Test
    fun anInvalidConfigIsRejectedAndLoggedAndStartNeedsAConfigAndConsent() {
        val rejected = host.promise().also { signBox.configure("""{"outbounds": [{"tag": "direct"}]}""", false, it.promise) }
        assertTrue(rejected.message!!.contains("outbounds"))
        val log = readLog()
        assertTrue(log, log.contains("[Error] [VPN_PROTOCOL] [] > java.lang.Exception: "))
        signBox.configure("", false, host.promise().promise)
        assertEquals("Sign-box config is empty", start().message)
        signBox.configure(config, false, host.promise().promise)
        // With consent refused, AppHost makes VpnService.prepare hand back an intent, so start is
        // expected to reject with the permission message.
        host.consent(false)
        assertEquals("VPN permission is not granted", start().message)
    }

    @Test
    fun aConfigThatFailsInTheServiceIsReportedAndStopsIt() {
        host.module<ConnectionStatusManager>("ConnectionStatusManager").subscribeStatusVPNChanged("reality")
        // "[]" is JSON but not an object. Start is expected to run the service, which reports
        // CONNECTING then ERROR and stops, while the start promise is still pending after 400 ms.
        signBox.configure("[]", false, host.promise().promise)
        val started = host.promise().also { signBox.start(it.promise) }
        host.pump()
        host.passTime(400)
        assertFalse(started.settled)
        assertEquals(listOf("CONNECTING", "ERROR"), host.events.map { it.second })
        assertFalse(host.isRunning(SignBoxVpnService::class.java))
        assertTrue(readLog().contains("[Error] [VPN_PROTOCOL] [] > decode config: not a JSON object > "))
    }
}
