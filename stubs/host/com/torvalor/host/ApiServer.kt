// Host part (test scope): the app's backend, which can't be had. A small HTTP server on 127.0.0.1,
// on the port of -Dapi.port (a free one by default), that answers each request with what it
// received, or with the API's error answer when the request carries no access code.
package com.torvalor.host

import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URLDecoder
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

class ApiServer : AutoCloseable {
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", System.getProperty("api.port", "0").toInt()), 0)
    val port get() = server.address.port
    val url get() = "http://127.0.0.1:$port"

    init {
        server.createContext("/") { exchange ->
            val query = exchange.requestURI.rawQuery.orEmpty().split('&').filter { it.isNotEmpty() }
                .associate { decode(it.substringBefore('=')) to JsonPrimitive(decode(it.substringAfter('=', ""))) }
            val answer = if ("code" in query) {
                buildJsonObject {
                    put("status", "ok")
                    put("method", exchange.requestMethod)
                    put("path", exchange.requestURI.path)
                    put("query", JsonObject(query))
                    put("body", exchange.requestBody.readBytes().decodeToString())
                }
            } else {
                buildJsonObject {
                    put("status", "error")
                    put("error", "access_code_required")
                    put("error_msg", "The request carries no access code")
                }
            }
            val bytes = answer.toString().toByteArray()
            exchange.responseHeaders.add("Content-Type", "application/json")
            exchange.sendResponseHeaders(200, bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
        }
        server.start()
    }

    private fun decode(text: String) = URLDecoder.decode(text, "UTF-8")

    override fun close() = server.stop(0)
}
