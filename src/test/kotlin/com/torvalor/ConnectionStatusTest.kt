/*
 * Checks how SSTP, OpenVPN and sign-box status reports become STATUS_CONNECTION events and
 * observer updates once a protocol is subscribed. The connected event is held back 2000 in host
 * time and down events 400. An opposite report inside that window cancels the pending one. Each
 * test reads the event values in order from the host, and the booleans a VPNStatusSubject observer
 * received.
 */
package com.torvalor

import com.rallerio.sstp_connect.sstp_connect.SstpErrorMessageNotifier
import com.rallerio.sstp_connect.sstp_connect.SstpStatusNotifier
import com.torvalor.host.AppHost
import de.blinkt.openvpn.VPNHelper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ConnectionStatusTest {
    private val host = AppHost()
    private val status = host.module<ConnectionStatusManager>("ConnectionStatusManager")
    private val observed = mutableListOf<Boolean>()

    init {
        // Attached once per test instance; observed keeps every boolean pushed to it, in order.
        VPNStatusSubject.attach(object : VPNStatusObserver {
            override fun update(value: Boolean) {
                observed += value
            }
        })
    }

    private fun statuses() = host.events.map { it.second }

    @Test
    fun statusEventsFollowEachOtherWithTheirDelays() {
        status.subscribeStatusVPNChanged("sstp")
        SstpStatusNotifier.notifyStatus("connecting")
        SstpStatusNotifier.notifyStatus("connected")
        // SUCCESS_CONNECTED and the observer's true come at once; only the plain CONNECTED event
        // waits.
        assertEquals(listOf("CONNECTING", "SUCCESS_CONNECTED"), statuses())
        assertEquals(listOf(true), observed)
        // After 1999 the CONNECTED event is still pending and one more unit releases it, so the
        // delay is exactly 2000.
        host.passTime(1999)
        assertEquals(2, statuses().size)
        host.passTime(1)
        assertEquals("CONNECTED", statuses().last())
        SstpStatusNotifier.notifyStatus("disconnecting")
        SstpStatusNotifier.notifyStatus("disconnected")
        // DISCONNECTING is sent at once, while DISCONNECTED and the observer's false wait the full
        // 400.
        host.passTime(399)
        assertEquals(listOf("CONNECTING", "SUCCESS_CONNECTED", "CONNECTED", "DISCONNECTING"), statuses())
        assertEquals(listOf(true), observed)
        host.passTime(1)
        assertEquals("DISCONNECTED", statuses().last())
        assertEquals(listOf(true, false), observed)
        // After unsubscribing, SSTP reports produce no events, so the count stays at five.
        status.unsubscribeStatusVPNChanged("sstp")
        SstpStatusNotifier.notifyStatus("connecting")
        assertEquals(5, statuses().size)
    }

    @Test
    fun aDisconnectWithinTwoSecondsCancelsTheConnectedEvent() {
        status.subscribeStatusVPNChanged("sstp")
        SstpStatusNotifier.notifyStatus("connected")
        SstpStatusNotifier.notifyStatus("error")
        host.passTime(3000)
        assertEquals(listOf("SUCCESS_CONNECTED", "ERROR"), statuses())
    }

    @Test
    fun aConnectionWithin400MsCancelsThePendingDisconnectOrError() {
        listOf("openvpn", "sstp", "reality").forEach { status.subscribeStatusVPNChanged(it) }
        // Subscribing to openvpn must have set a listener on VPNHelper; the !! fails the test if
        // none was set.
        val openVpn = VPNHelper.listener!!
        listOf(
            Triple(openVpn::onVPNStatusChanged, "disconnected", "connected"),
            Triple(openVpn::onVPNStatusChanged, "error", "connected"),
            Triple(SstpStatusNotifier::notifyStatus, "disconnected", "connected"),
            Triple(SstpStatusNotifier::notifyStatus, "error", "connected"),
            Triple(SignBoxServiceStatusNotifier::notifyStatus, "stopped", "started"),
            Triple(SignBoxServiceStatusNotifier::notifyStatus, "error", "started")
        ).forEach { (report, down, up) ->
            report(down)
            // The up report comes before the down report's 400 has passed, so the observer's last
            // value must stay true.
            report(up)
            host.passTime(400)
            assertEquals(true, observed.last())
        }
        // Each of the six pairs adds only SUCCESS_CONNECTED, since the cancelled down report
        // leaves no DISCONNECTED or ERROR event.
        assertEquals(List(6) { "SUCCESS_CONNECTED" }, statuses())
    }

    @Test
    fun aSignBoxErrorClearsTheConnectionAtOnce() {
        status.subscribeStatusVPNChanged("hysteria2")
        SignBoxServiceStatusNotifier.notifyStatus("started")
        SignBoxServiceStatusNotifier.notifyStatus("error")
        // Unlike the pairs above, the false reaches the observer before any time passes, while the
        // ERROR event still waits 400.
        assertEquals(listOf(true, false), observed)
        host.passTime(400)
        assertEquals(listOf("SUCCESS_CONNECTED", "ERROR"), statuses())
    }

    @Test
    fun protocolErrorsAreLoggedWithTheLastServer() {
        host.storage("persist:root", """{"vpnProtocol":"{\"protocol\":\"sstp\",\"lastConfiguredServer\":{\"hostname\":\"vpn.example\",\"port\":\"443\"}}"}""")
        status.subscribeStatusVPNChanged("sstp")
        status.subscribeStatusVPNChanged("ss2022")
        SstpErrorMessageNotifier.notifyErrorMessage("handshake failed")
        SignBoxServiceAlertNotifier.notifyAlert(SignBoxServiceAlertType.SERVICE, null)
        // A real pause before the log is read back, as the log writes are not awaited here.
        Thread.sleep(500)
        val log = host.await(host.promise().also { host.module<LogFileManager>("LogFileManager").read(it.promise) }).value as String
        // The protocol and server come from the saved state, so the sign-box alert is logged under
        // [sstp] as well. Its null message appears as unknow error.
        assertTrue(log, log.contains("[Error] [VPN_PROTOCOL] [sstp] > handshake failed > vpn.example:443"))
        assertTrue(log, log.contains("[Error] [VPN_PROTOCOL] [sstp] > unknow error > vpn.example:443"))
    }
}
