/*
 * Checks what building an AppHost sets up: a logs directory, libbox's base path and the set of
 * registered module names. It also checks that events reach only the most recently built host.
 */
package com.torvalor

import com.torvalor.host.AppHost
import io.nekohasekai.libbox.Libbox
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    @Test
    fun startSetsUpLoggingAndLibboxAndListsTheModules() {
        val host = AppHost()
        assertTrue(File(host.app.filesDir, "logs").isDirectory)
        // Libbox.options must have been set during startup, or the !! fails the test.
        assertEquals(host.app.filesDir.path, Libbox.options!!.basePath)
        assertEquals(
            setOf(
                "SstpVpnManager", "ConnectionStatusManager", "HttpClientManager", "LocaleManager", "ServersPingManager",
                "HttpClientManagerWithoutProxy", "NetworkTrafficCheckManager", "OpenVPNManager", "LogFileManager",
                "SignBoxManager", "InstalledAppsManager"
            ),
            host.modules.keys
        )
    }

    @Test
    fun eventsGoToTheContextThatReactNativeBuiltLast() {
        val first = AppHost()
        val second = AppHost()
        // The second host's context replaced the first, so only the second records the event.
        EventEmitter.sendEvent("STATUS_CONNECTION", "CONNECTED")
        assertEquals(listOf("STATUS_CONNECTION" to "CONNECTED"), second.events)
        assertTrue(first.events.isEmpty())
    }
}
