// Host part (test scope): the console. Starts the app and the backend stand-in, then plays a calls
// file (-Dcalls=FILE) line by line as the JavaScript app would, printing what comes back.
package com.torvalor.host

import com.facebook.react.bridge.JavaOnlyArray
import com.facebook.react.bridge.JavaOnlyMap
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactMethod
import java.io.File
import java.lang.reflect.InvocationTargetException
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.boolean
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.double
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class JsHost {
    @Test
    fun run() {
        val calls = File(System.getProperty("calls") ?: error("name a calls file with -Dcalls=FILE"))
        val host = AppHost(::println)
        ApiServer().use { api ->
            println("backend: ${api.url}")
            calls.readLines().map { it.trim() }.filter { it.isNotEmpty() && !it.startsWith("#") }.forEach { line ->
                println("> $line")
                try {
                    play(host, line.replace("\$API_PORT", "${api.port}").replace("\$API", api.url))
                } catch (e: Exception) {
                    println("threw: ${(e as? InvocationTargetException)?.targetException ?: e}")
                }
                pending.filterValues { it.settled }.forEach { (call, promise) -> println("$call: $promise") }
                pending.values.removeAll { it.settled }
            }
        }
    }

    /** Promises still pending after their call, printed when they settle. */
    private val pending = LinkedHashMap<String, HostPromise>()

    private fun play(host: AppHost, line: String) {
        val words = line.split(" ", limit = 3)
        when (words[0]) {
            "@wait" -> host.passTime(words[1].toLong())
            "@storage" -> host.storage(words[1], words[2])
            "@file" -> host.file(words[1], words[2].replace("\\n", "\n"))
            "@app" -> line.split(" ").let { host.installApp(it[1], it[2], it[3]) }
            "@consent" -> host.consent(words[1] == "granted")
            "@activity-result" -> host.activityResult(words[1] == "OK")
            "@network" -> host.network(words[1])
            "@tap" -> host.tap(words[1])
            else -> call(host, line)
        }
        host.pump()
    }

    /** Calls a module's method as React Native does, with a promise where the method takes one. */
    private fun call(host: AppHost, line: String) {
        val (moduleName, methodName, argText) = Regex("""(\w+)\.(\w+)\((.*)\)""").matchEntire(line)?.destructured
            ?: error("not a call: $line")
        val module = host.modules[moduleName] ?: error("no module named $moduleName")
        val args = Json.parseToJsonElement("[$argText]").jsonArray
        val method = module.javaClass.methods.first {
            it.name == methodName && it.isAnnotationPresent(ReactMethod::class.java) &&
                (it.parameterCount == args.size || it.parameterCount == args.size + 1 && it.parameterTypes.last() == Promise::class.java)
        }
        val promise = host.promise()
        val values = method.parameterTypes.mapIndexed { i, type -> if (i == args.size) promise.promise else fromJson(args[i], type) }
        // React Native runs a module's methods on its own native-modules thread, but here the
        // method runs directly on the test thread. Work it posts to the main looper runs only when
        // await or the pump after each line advances the looper.
        method.invoke(module, *values.toTypedArray())
        if (values.size > args.size) {
            println(host.await(promise, 5))
            if (!promise.settled) pending[line] = promise
        }
    }

    private fun fromJson(element: JsonElement, type: Class<*>): Any? = when {
        element is JsonNull -> null
        type == Int::class.javaPrimitiveType -> element.jsonPrimitive.int
        type == Double::class.javaPrimitiveType -> element.jsonPrimitive.double
        type == Boolean::class.javaPrimitiveType -> element.jsonPrimitive.boolean
        type == String::class.java -> element.jsonPrimitive.content
        else -> readable(element)
    }

    /** JSON as JavaScript's values reach Java: objects as ReadableMap, arrays as ReadableArray. */
    private fun readable(element: JsonElement): Any? = when (element) {
        is JsonObject -> JavaOnlyMap.of(*element.flatMap { (key, value) -> listOf(key, readable(value)) }.toTypedArray())
        is JsonArray -> JavaOnlyArray.from(element.map { readable(it) })
        is JsonNull -> null
        is JsonPrimitive -> if (element.isString) element.content else element.booleanOrNull ?: element.double
    }
}
