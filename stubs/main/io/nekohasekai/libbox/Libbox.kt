// Stand-in for sing-box's libbox, a Go library built for Android devices only. It keeps the setup
// options and checks configs the way the app relies on; it routes no traffic.
package io.nekohasekai.libbox

import kotlinx.serialization.SerializationException
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

class SetupOptions {
    var basePath: String = ""
    var workingPath: String = ""
    var tempPath: String = ""
    var logMaxLines: Long = 0
    var debug: Boolean = false
}

object Libbox {
    /** The options of the last setup call. */
    var options: SetupOptions? = null
        private set

    @JvmStatic
    fun setup(options: SetupOptions) {
        this.options = options
    }

    /**
     * Throws when the config is not a JSON object, or when its inbounds or outbounds are not a list
     * of objects that each name their type.
     */
    @JvmStatic
    fun checkConfig(config: String) {
        val root = try {
            Json.parseToJsonElement(config) as? JsonObject
        } catch (e: SerializationException) {
            null
        } ?: throw Exception("decode config: not a JSON object")
        for (key in listOf("inbounds", "outbounds")) {
            val entries = root[key] ?: continue
            val valid = entries is JsonArray && entries.all {
                ((it as? JsonObject)?.get("type") as? JsonPrimitive)?.isString == true
            }
            if (!valid) throw Exception("decode config: $key must be a list of objects with a type")
        }
    }

    /**
     * A service that runs the config on the tunnel with the given file descriptor.
     */
    @JvmStatic
    fun newService(config: String, tunFd: Int): BoxService = BoxService(config, tunFd)
}

/**
 * Checks its config on start; it routes nothing over the tunnel.
 */
class BoxService(private val config: String, private val tunFd: Int) {
    fun start() {
        Libbox.checkConfig(config)
    }

    fun close() {}
}
