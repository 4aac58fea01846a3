/*
 * Keeps a single process-wide reader over a persisted app state held under the key "persist:root"
 * in a database helper. The root value is a JSON object whose slices ("vpnProtocol", "auth",
 * "settings") are themselves JSON-encoded strings, so every reader parses twice: once for the
 * root, then once for the slice it needs. initialize must run before getInstance. Each reader
 * catches every exception and returns an empty string, null or empty lists, so callers cannot tell
 * missing data from malformed data.
 */
package com.torvalor

import android.content.Context
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * The private constructor means instances come only from initialize, which passes the application
 * context.
 */
class StorageGetter private constructor(context: Context) {
    data class ProtocolAuth(val username: String, val password: String)
    data class LastConfiguredServerData(val hostname: String, val port: String)
    data class SplitTunnelingPackages(
        val bypassPackages: List<String>,
        val allowlistPackages: List<String>
    )

    companion object {
        /**
         * Volatile so a thread calling getInstance sees an instance published by initialize on
         * another thread.
         */
        @Volatile
        private var instance: StorageGetter? = null

        fun initialize(context: Context) {
            // Double-checked locking: the unlocked check skips the lock once set, and the locked
            // re-check stops two racing callers from both constructing.
            if (instance != null) return
            synchronized(this) {
                if (instance == null) {
                    instance = StorageGetter(context.applicationContext)
                }
            }
        }

        /**
         * Throws IllegalStateException rather than returning null when initialize has not run yet.
         */
        fun getInstance(): StorageGetter {
            return instance ?: synchronized(this) {
                instance ?: throw IllegalStateException(
                    "StorageGetter is not initialized. Call StorageGetter.initialize(context) first."
                )
            }
        }
    }

    private val dbHelper = AsyncStorageDatabaseHelper(context.applicationContext)

    /**
     * A missing key yields "{}", which the readers treat the same as an empty store.
     */
    private fun getPersistRoot(): String = dbHelper.getValue("persist:root") ?: "{}"

    // Each slice of the persisted root is stored as a JSON-encoded string.
    private fun getVpnProtocolJSON(): JsonObject? {
        return try {
            val persistRoot = getPersistRoot()
            // An empty or "{}" root returns null, but a root lacking "vpnProtocol" falls through
            // to parse "{}" and returns an empty object, not null.
            if (persistRoot.isEmpty() || persistRoot == "{}") return null

            val rootJson = dbHelper.parseObject(persistRoot)
            val vpnProtocolRaw = rootJson["vpnProtocol"]?.jsonPrimitive?.contentOrNull ?: "{}"
            dbHelper.parseObject(vpnProtocolRaw)
        } catch (e: Exception) {
            null
        }
    }

    /**
     * Returns an empty list when the key is absent. A non-array value makes jsonArray throw, and a
     * nested object or array entry makes jsonPrimitive throw; both propagate to the caller's
     * catch. JSON null entries are dropped because contentOrNull yields null for them.
     */
    private fun getStringList(vpnProtocolJSON: JsonObject, key: String): List<String> {
        val element = vpnProtocolJSON[key] ?: return emptyList()
        val array = element.jsonArray
        return array.mapNotNull { it.jsonPrimitive.contentOrNull }
    }

    fun resolveSplitTunnelingPackages(): SplitTunnelingPackages {
        return try {
            val vpnProtocolJSON = getVpnProtocolJSON()
                ?: return SplitTunnelingPackages(emptyList(), emptyList())

            // Strict parsing accepts only exactly "true" or "false", so a value such as "True" or
            // "1" becomes null and falls back to disabled.
            val isSplitTunnelingEnabled = vpnProtocolJSON["isSplitTunnelingEnabled"]?.jsonPrimitive?.contentOrNull?.toBooleanStrictOrNull() ?: false
            // With no flag stored, the allow-list mode is assumed.
            val isAllowList = vpnProtocolJSON["isAllowList"]?.jsonPrimitive?.contentOrNull?.toBooleanStrictOrNull() ?: true

            if (!isSplitTunnelingEnabled) {
                return SplitTunnelingPackages(emptyList(), emptyList())
            }

            // At most one list is filled: allow-list mode leaves bypassPackages empty, and bypass
            // mode leaves allowlistPackages empty.
            if (isAllowList) {
                SplitTunnelingPackages(emptyList(), getStringList(vpnProtocolJSON, "allowListPackagesForAndroid"))
            } else {
                SplitTunnelingPackages(getStringList(vpnProtocolJSON, "bypassPackagesForAndroid"), emptyList())
            }
        } catch (e: Exception) {
            SplitTunnelingPackages(emptyList(), emptyList())
        }
    }

    fun getProtocolAuth(): ProtocolAuth? {
        return try {
            val vpnProtocolJSON = getVpnProtocolJSON() ?: return null
            val auth = vpnProtocolJSON["auth"]?.jsonObject ?: return null
            // An "auth" object with missing fields still yields a ProtocolAuth, using empty
            // strings rather than null.
            ProtocolAuth(
                username = auth["username"]?.jsonPrimitive?.contentOrNull ?: "",
                password = auth["password"]?.jsonPrimitive?.contentOrNull ?: ""
            )
        } catch (e: Exception) {
            null
        }
    }

    fun getLastConfiguredServerData(): LastConfiguredServerData? {
        return try {
            val vpnProtocolJSON = getVpnProtocolJSON() ?: return null
            val last = vpnProtocolJSON["lastConfiguredServer"]?.jsonObject ?: return null
            LastConfiguredServerData(
                hostname = last["hostname"]?.jsonPrimitive?.contentOrNull ?: "",
                port = last["port"]?.jsonPrimitive?.contentOrNull ?: ""
            )
        } catch (e: Exception) {
            null
        }
    }

    /**
     * Parses the root and the "vpnProtocol" slice inline with the same steps as
     * getVpnProtocolJSON, but reports every failure as "".
     */
    fun getCurrentProtocol(): String {
        try {
            val persistRoot = getPersistRoot()
            if (persistRoot.isEmpty() || persistRoot == "{}") return ""
            val rootJson = dbHelper.parseObject(persistRoot)

            val vpnProtocolString = rootJson["vpnProtocol"]?.jsonPrimitive?.contentOrNull ?: "{}"
            val vpnProtocolJson = dbHelper.parseObject(vpnProtocolString)

            return vpnProtocolJson["protocol"]?.jsonPrimitive?.contentOrNull ?: ""
        } catch (e: Exception) {
            return ""
        }
    }

    fun getLastConfiguredServer(): String {
        try {
            val persistRoot = getPersistRoot()
            if (persistRoot.isEmpty() || persistRoot == "{}") return ""
            val rootJson = dbHelper.parseObject(persistRoot)

            val vpnProtocolString = rootJson["vpnProtocol"]?.jsonPrimitive?.contentOrNull ?: "{}"
            val vpnProtocolJson = dbHelper.parseObject(vpnProtocolString)

            val lcs = vpnProtocolJson["lastConfiguredServer"]?.jsonObject
            if (lcs != null) {
                val hostname = lcs["hostname"]?.jsonPrimitive?.contentOrNull ?: ""
                val port = lcs["port"]?.jsonPrimitive?.contentOrNull ?: ""

                // The port is appended only when present: hostname "h" and port "443" give
                // "h:443", an empty port gives "h", and an empty hostname gives "" even if a port
                // is stored.
                if (hostname.isNotEmpty()) {
                    return if (port.isEmpty()) hostname else "$hostname:$port"
                }
            }
            return ""
        } catch (e: Exception) {
            return ""
        }
    }

    fun getAccessCode(): String {
        try {
            val persistRoot = getPersistRoot()
            if (persistRoot.isEmpty() || persistRoot == "{}") return ""
            val rootJson = dbHelper.parseObject(persistRoot)

            // The access code comes from the separate "auth" slice of the root, not from the
            // "auth" object inside "vpnProtocol" that getProtocolAuth reads.
            val authString = rootJson["auth"]?.jsonPrimitive?.contentOrNull ?: "{}"
            val authJson = dbHelper.parseObject(authString)

            return authJson["accessCode"]?.jsonPrimitive?.contentOrNull ?: ""
        } catch (e: Exception) {
            return ""
        }
    }

    fun getCurrentLanguage(): String {
        try {
            val persistRoot = getPersistRoot()
            if (persistRoot.isEmpty() || persistRoot == "{}") return ""
            val rootJson = dbHelper.parseObject(persistRoot)

            // Reads the "settings" slice; a missing slice or missing "language" key both give "".
            val settingsString = rootJson["settings"]?.jsonPrimitive?.contentOrNull ?: "{}"
            val settingsJson = dbHelper.parseObject(settingsString)

            return settingsJson["language"]?.jsonPrimitive?.contentOrNull ?: ""
        } catch (e: Exception) {
            return ""
        }
    }
}
