/*
 * Tests StorageGetter against rows written into AsyncStorage's catalystLocalStorage table through
 * AppHost. The JavaScript side's persisted root is one JSON object whose slices are themselves
 * JSON strings, so saveRoot nests the vpnProtocol slice as an escaped string. The getters are
 * expected to answer with empty strings, null or empty package lists when the row, a slice or its
 * JSON is missing or bad.
 */
package com.torvalor

import com.torvalor.host.AppHost
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StorageGetterTest {
    private val host = AppHost()
    private val storage = StorageGetter.getInstance()

    /** The persisted root as the JavaScript side writes it: each slice a JSON string. */
    private fun saveRoot(vpnProtocol: String, rest: String = "") {
        // rest is appended raw and must start with a comma. For example, a vpnProtocol of {"a":1}
        // is stored as {"vpnProtocol":"{\"a\":1}"}.
        host.storage("persist:root", """{"vpnProtocol":${quoted(vpnProtocol)}$rest}""")
    }

    /**
     * Only double quotes are escaped, which is enough for the slices these tests write.
     */
    private fun quoted(json: String) = "\"" + json.replace("\"", "\\\"") + "\""

    @Test
    fun answersFromTheSavedAppState() {
        saveRoot(
            """{"protocol":"openvpn","auth":{"username":"user","password":"pass"},"lastConfiguredServer":{"hostname":"vpn.example","port":"443"},""" +
                """"isSplitTunnelingEnabled":true,"isAllowList":false,"bypassPackagesForAndroid":["org.example.chat",null]}""",
            ""","auth":${quoted("""{"accessCode":"abc"}""")},"settings":${quoted("""{"language":"de"}""")}"""
        )
        assertEquals("openvpn", storage.getCurrentProtocol())
        assertEquals(StorageGetter.ProtocolAuth("user", "pass"), storage.getProtocolAuth())
        assertEquals(StorageGetter.LastConfiguredServerData("vpn.example", "443"), storage.getLastConfiguredServerData())
        assertEquals("vpn.example:443", storage.getLastConfiguredServer())
        assertEquals("abc", storage.getAccessCode())
        assertEquals("de", storage.getCurrentLanguage())
        // The null entry is dropped, and with isAllowList false the bypass packages fill the first
        // list.
        assertEquals(StorageGetter.SplitTunnelingPackages(listOf("org.example.chat"), emptyList()), storage.resolveSplitTunnelingPackages())
    }

    @Test
    fun aMissingRootGivesEmptyAnswers() {
        assertEquals("", storage.getCurrentProtocol())
        assertNull(storage.getProtocolAuth())
        assertEquals("", storage.getLastConfiguredServer())
        assertEquals(StorageGetter.SplitTunnelingPackages(emptyList(), emptyList()), storage.resolveSplitTunnelingPackages())
    }

    @Test
    fun splitTunnellingIsOffUnlessEnabledAndAnAllowListByDefault() {
        // Without isSplitTunnelingEnabled the allow list is ignored. Once the flag is enabled and
        // isAllowList is absent, only the allow list is used, in the second field, and the bypass
        // list is dropped.
        saveRoot("""{"allowListPackagesForAndroid":["org.example.maps"]}""")
        assertEquals(StorageGetter.SplitTunnelingPackages(emptyList(), emptyList()), storage.resolveSplitTunnelingPackages())
        saveRoot("""{"isSplitTunnelingEnabled":true,"allowListPackagesForAndroid":["org.example.maps"],"bypassPackagesForAndroid":["org.example.chat"]}""")
        assertEquals(StorageGetter.SplitTunnelingPackages(emptyList(), listOf("org.example.maps")), storage.resolveSplitTunnelingPackages())
    }

    @Test
    fun badJsonGivesEmptyAnswers() {
        host.storage("persist:root", """{"vpnProtocol":"{not json"}""")
        assertEquals("", storage.getCurrentProtocol())
        assertNull(storage.getLastConfiguredServerData())
        host.storage("persist:root", "not json")
        assertEquals("", storage.getAccessCode())
        assertNull(storage.getProtocolAuth())
    }
}
