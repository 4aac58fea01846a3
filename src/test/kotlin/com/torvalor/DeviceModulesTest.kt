/*
 * Exercises the device-facing modules through an AppHost: log levels and clearing, the system
 * locale, the HTTP traffic check, server pings and the installed apps list. Each call hands a
 * module a host promise. The test then reads the promise's value, rejection or code, awaiting it
 * where the module answers later.
 */
package com.torvalor

import android.util.Base64
import com.facebook.react.bridge.JavaOnlyArray
import com.facebook.react.bridge.ReadableArray
import com.sun.net.httpserver.HttpServer
import com.torvalor.host.AppHost
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.util.Locale
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DeviceModulesTest {
    private val host = AppHost()

    @Test
    fun logsEachLevelReadsThemBackAndClears() {
        val logs = host.module<LogFileManager>("LogFileManager")
        logs.info("started", "FAST_CONNECT")
        logs.warning("slow", "PROXY")
        logs.error("failed", "NETWORK_ERROR")
        logs.severe("broken", "API_MIRROR")
        // A real pause lets the four log writes land before the file is read.
        Thread.sleep(500)
        val lines = readLog().lines()
        assertTrue(lines[0], lines[0].endsWith(" [Info] [FAST_CONNECT] started"))
        assertTrue(lines[1].endsWith(" [Warning] [PROXY] slow"))
        assertTrue(lines[2].endsWith(" [Error] [NETWORK_ERROR] failed"))
        // severe is written with the Debug label, so that is what the line must end with.
        assertTrue(lines[3].endsWith(" [Debug] [API_MIRROR] broken"))
        logs.clear()
        // After clear, reading resolves to an empty string instead of rejecting.
        assertEquals("", readLog())
    }

    private fun readLog(): String {
        val promise = host.promise()
        host.module<LogFileManager>("LogFileManager").read(promise.promise)
        return host.await(promise).value as String
    }

    @Test
    fun localeIsTheFirstPreferredLanguage() {
        Locale.setDefault(Locale.GERMANY)
        val promise = host.promise()
        host.module<LocaleManager>("LocaleManager").getSystemLocale(promise.promise)
        // Only the language part of the German default locale is expected, with no country.
        assertEquals("de", promise.value)
    }

    @Test
    fun trafficCheckIsTrueOnlyFor200AndRejectsARefusedConnectionOrASilentHost() {
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        // The request path names the status to answer, so /200 answers 200 and /204 answers 204,
        // each with no body.
        server.createContext("/") { it.sendResponseHeaders(it.requestURI.path.drop(1).toInt(), -1); it.close() }
        server.start()
        val base = "http://127.0.0.1:${server.address.port}"
        try {
            assertEquals(true, check("$base/200").value)
            assertEquals(false, check("$base/204").value)
            // After stop the same address refuses connections, and the check must reject with code
            // error.
            server.stop(0)
            val refused = check("$base/200")
            assertTrue(refused.rejected)
            assertEquals("error", refused.code)
            // The socket is bound but never accepts or answers, and the check must still end in a
            // rejection.
            ServerSocket(0).use { silent -> assertTrue(check("http://127.0.0.1:${silent.localPort}/").rejected) }
        } finally {
            server.stop(0)
        }
    }

    /**
     * Returns the awaited promise, so callers read value, rejected or code directly.
     */
    private fun check(address: String) = host.promise().also {
        host.module<NetworkTrafficCheckManager>("NetworkTrafficCheckManager").checkTrafficNetwork(address, it.promise)
        host.await(it)
    }

    @Test
    fun pingsResolveReachableServersAndDropUnresolvableOnes() {
        val pings = host.module<ServersPing>("ServersPingManager")
        val single = host.promise()
        pings.start("localhost", 1000, single.promise)
        // The single ping resolves to a non-negative number held in a string.
        assertTrue((single.value as String).toLong() >= 0)
        val all = host.promise()
        pings.pingServers(JavaOnlyArray.of("unknown.invalid", "localhost"), 1000, all.promise)
        val answered = host.await(all).value as ReadableArray
        // The unresolvable .invalid host is left out instead of reported, so one entry remains.
        assertEquals(1, answered.size())
        assertEquals("localhost", answered.getMap(0)!!.getString("server"))
    }

    @Test
    fun installedAppsAreSortedByLabelWithAPngIcon() {
        host.installApp("org.example.zoo", "zoo", "1.0")
        host.installApp("org.example.atlas", "Atlas", "2.0")
        val promise = host.promise()
        host.module<InstalledAppsManager>("InstalledAppsManager").getInstalledApps(promise.promise)
        val apps = promise.value as ReadableArray
        val names = (0 until apps.size()).map { apps.getMap(it)!!.getString("packageName") }
        // The host's own package sits between the two installed apps, so the order follows labels,
        // not package names, which would put com.torvalor first.
        assertEquals(listOf("org.example.atlas", "com.torvalor", "org.example.zoo"), names)
        assertEquals("2.0", apps.getMap(0)!!.getString("versionName"))
        assertEquals("Atlas", apps.getMap(0)!!.getString("appName"))
        val icon = Base64.decode(apps.getMap(0)!!.getString("icon"), Base64.DEFAULT)
        // Only the first four bytes of the decoded icon are compared, the start of the PNG
        // signature.
        assertArrayEquals(byteArrayOf(0x89.toByte(), 'P'.code.toByte(), 'N'.code.toByte(), 'G'.code.toByte()), icon.copyOf(4))
    }
}
