/*
 * Tests SstpVpnManager and SSTPLogic on Robolectric. Settings given to the module are checked in
 * the default shared preferences under their HOME_ and ROUTE_ keys, and the connection is made to
 * a ServerSocket on a free local port. start and stop are awaited through AppHost, whose looper
 * runs the SSTP service, and status checks land as events in host.events.
 */
package com.torvalor

import androidx.preference.PreferenceManager
import com.facebook.react.bridge.JavaOnlyArray
import com.facebook.react.bridge.JavaOnlyMap
import com.rallerio.sstp_connect.sstp_connect.service.SstpVpnService
import com.torvalor.host.AppHost
import java.net.ServerSocket
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SstpTest {
    private val host = AppHost()
    /**
     * Port 0 lets the system pick a free port; the test only binds it and never accepts on it.
     */
    private val server = ServerSocket(0)
    private val sstp = host.module<SstpVpnManager>("SstpVpnManager")
    private val prefs = PreferenceManager.getDefaultSharedPreferences(host.app)

    @After
    fun stop() {
        host.close()
        server.close()
    }

    @Test
    fun configureStartCheckAndStopWithItsPreferences() {
        val configured = host.promise()
        sstp.configure(JavaOnlyMap.of("username", "user", "password", "pass", "canAlwaysReconnectToVPN", false), configured.promise)
        assertEquals("configured", configured.value)
        assertEquals("user", prefs.getString("HOME_USERNAME", null))
        sstp.setServer("127.0.0.1", "${server.localPort}")
        sstp.setBypassList(JavaOnlyArray.of("org.example.chat"))
        assertEquals(setOf("org.example.chat"), prefs.getStringSet("ROUTE_BYPASS_APPS", null))
        assertTrue(prefs.getBoolean("ROUTE_DO_ENABLE_APP_BASED_RULE", false))
        // The flag is read with a default of true, so the assertion fails unless false is really
        // stored.
        sstp.disableSplitTunneling()
        assertFalse(prefs.getBoolean("ROUTE_DO_ENABLE_APP_BASED_RULE", true))
        host.module<ConnectionStatusManager>("ConnectionStatusManager").subscribeStatusVPNChanged("sstp")
        assertEquals("connected", host.await(host.promise().also { sstp.start(it.promise) }).value)
        sstp.checkStatus()
        assertEquals("STATUS_CONNECTION" to "CONNECTED", host.events.last())
        assertNotNull(host.promise().also { sstp.getConnectedDate(it.promise) }.value)
        assertEquals("disconnected", host.await(host.promise().also { sstp.stop(it.promise) }).value)
        assertFalse(host.isRunning(SstpVpnService::class.java))
        // A status check still emits an event after stop, now DISCONNECTED.
        sstp.checkStatus()
        assertEquals("STATUS_CONNECTION" to "DISCONNECTED", host.events.last())
    }

    @Test
    fun theAllowListWinsOverTheBypassList() {
        val logic = SSTPLogic(host.app)
        // With both lists given, the allowed set is stored and the bypass set is emptied. With
        // both empty, the allowed set is emptied too and the app-based rule is switched off.
        logic.applyAppBasedRules(prefs, setOf("org.example.maps"), setOf("org.example.chat"))
        assertEquals(setOf("org.example.maps"), prefs.getStringSet("ROUTE_ALLOWED_APPS", null))
        assertEquals(emptySet<String>(), prefs.getStringSet("ROUTE_BYPASS_APPS", null))
        logic.applyAppBasedRules(prefs, emptySet(), emptySet())
        assertEquals(emptySet<String>(), prefs.getStringSet("ROUTE_ALLOWED_APPS", null))
        assertFalse(prefs.getBoolean("ROUTE_DO_ENABLE_APP_BASED_RULE", true))
    }
}
