/*
 * Tests the HTTP client module against a local API server, a bare HTTP server and a hand-written
 * proxy. A request URL is the base, an optional prefix, the language (en unless set) and the path,
 * plus a code query parameter. Answers resolve with the raw body string. Errors reject and may
 * also go to JavaScript as events and into the log. The API server's answers describe the request
 * it got, which answer() parses as JSON.
 */
package com.torvalor

import com.facebook.react.bridge.JavaOnlyMap
import com.sun.net.httpserver.HttpServer
import com.torvalor.host.ApiServer
import com.torvalor.host.AppHost
import java.net.InetSocketAddress
import java.net.ServerSocket
import kotlin.concurrent.thread
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class HttpClientTest {
    private val host = AppHost()
    /**
     * Created for each test instance and closed in stopApi.
     */
    private val api = ApiServer()
    private val client = host.module<HttpClientManager>("HttpClientManager")

    @After
    fun stopApi() = api.close()

    /**
     * Awaits the promise and parses its value as a JSON object; a rejection leaves no string value
     * and fails here.
     */
    private fun answer(promise: com.torvalor.host.HostPromise): JsonObject =
        Json.parseToJsonElement(host.await(promise).value as String).jsonObject

    private fun JsonObject.text(key: String) = this[key]!!.jsonPrimitive.content

    @Test
    fun getPostAndDeleteReachTheApiWithPathLanguageCodeAndBody() {
        client.create(api.url, "api")
        client.setLanguage("de")
        client.setAccessCode("abc")
        // Called before any request, and later requests must still go through.
        client.cancelAllRequests()
        val get = host.promise().also { client.get("/servers", JavaOnlyMap.of("country", "fr"), it.promise) }
        val got = answer(get)
        assertEquals("GET", got.text("method"))
        // Prefix, then language, then the path: api, de, /servers.
        assertEquals("/api/de/servers", got.text("path"))
        // The access code goes into the query as code, alongside the caller's own parameters.
        assertEquals("abc", got["query"]!!.jsonObject.text("code"))
        assertEquals("fr", got["query"]!!.jsonObject.text("country"))
        val posted = answer(host.promise().also { client.post("/devices", JavaOnlyMap.of("name", "phone"), it.promise) })
        assertEquals("POST", posted.text("method"))
        // The POST map is sent as a JSON body.
        assertEquals("{\"name\":\"phone\"}", posted.text("body"))
        val deleted = answer(host.promise().also { client.delete("/devices/1", JavaOnlyMap(), it.promise) })
        assertEquals("DELETE", deleted.text("method"))
        assertEquals("/api/de/devices/1", deleted.text("path"))
    }

    @Test
    fun anApiErrorAnswerRejectsAndIsSentToJavaScript() {
        client.create(api.url, "")
        val promise = host.await(host.promise().also { client.get("/servers", null, it.promise) })
        // With no access code set, the API's error code and message become the rejection's code
        // and message. The code alone is also sent as a REQUEST_API_ERROR event.
        assertEquals("access_code_required", promise.code)
        assertEquals("The request carries no access code", promise.message)
        assertEquals(listOf("REQUEST_API_ERROR" to "access_code_required"), host.events)
    }

    @Test
    fun aRefusedConnectionRejectsAsBlockedAndIsLogged() {
        // Binding and then closing port 0 yields a port with nothing listening, so the connection
        // is refused.
        val port = ServerSocket(0).use { it.localPort }
        client.create("http://127.0.0.1:$port", "")
        val promise = host.await(host.promise().also { client.post("/devices", null, it.promise) })
        assertEquals("API is blocked", promise.message)
        assertEquals(listOf("NETWORK_SESSION_MANAGER_ERROR" to "API is blocked"), host.events)
        Thread.sleep(500)
        val log = host.await(host.promise().also { host.module<LogFileManager>("LogFileManager").read(it.promise) }).value as String
        // With an empty prefix and no language set, the logged URL is base, en, then the path,
        // followed by a colon and the error.
        assertTrue(log, log.contains("[Error] [API_REQUEST] http://127.0.0.1:$port/en/devices: "))
    }

    @Test
    fun anErrorStatusRejectsWithItsDescription() {
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        // Every request gets a 503 answer with no body.
        server.createContext("/") { it.sendResponseHeaders(503, -1); it.close() }
        server.start()
        client.create("http://127.0.0.1:${server.address.port}", "")
        val promise = host.await(host.promise().also { client.delete("/devices/1", null, it.promise) })
        server.stop(0)
        assertEquals("error", promise.code)
        // The rejection carries code error and the status's reason phrase as its message.
        assertEquals("Service Unavailable", promise.message)
    }

    @Test
    fun requestsGoThroughTheProxyWithItsCredentials() {
        val proxy = ServerSocket(0)
        var head = listOf<String>()
        // Accepts one connection and keeps the request head up to the blank line. It then answers
        // with a fixed JSON body and closes.
        thread {
            proxy.accept().use { socket ->
                head = socket.getInputStream().bufferedReader().lineSequence().takeWhile { it.isNotEmpty() }.toList()
                val body = "{\"status\":\"ok\"}"
                socket.getOutputStream().write("HTTP/1.1 200 OK\r\nContent-Length: ${body.length}\r\nConnection: close\r\n\r\n$body".toByteArray())
            }
        }
        client.create("http://api.example", "")
        client.setAccessCode("abc")
        // The port is given as a double, the way JavaScript numbers arrive.
        client.enableProxy(JavaOnlyMap.of("hostname", "127.0.0.1", "port", proxy.localPort.toDouble(), "username", "user", "password", "pass"))
        val promise = host.await(host.promise().also { client.get("/servers", null, it.promise) })
        proxy.close()
        assertEquals("{\"status\":\"ok\"}", promise.value)
        // Through a proxy, the request line carries the absolute URL, here with the default en and
        // the access code.
        assertEquals("GET http://api.example/en/servers?code=abc HTTP/1.1", head.first())
        // The proxy must receive Basic credentials built from the configured username and
        // password.
        assertTrue(head.toString(), "Proxy-Authorization: Basic dXNlcjpwYXNz" in head)
    }

    @Test
    fun anAvailableApiResolvesItsHostAndAnotherRejects() {
        // Resolves with scheme and host only, dropping the port and path.
        assertEquals("http://127.0.0.1", host.await(host.promise().also { client.hasAvailableApi("${api.url}/health", it.promise) }).value)
        val port = ServerSocket(0).use { it.localPort }
        val refused = host.await(host.promise().also { client.hasAvailableApi("http://localhost:$port/health", it.promise) })
        // On failure, the rejection message is the same scheme and host.
        assertEquals("http://localhost", refused.message)
    }

    @Test
    fun theModuleWithoutProxyKeepsItsOwnSettings() {
        client.setLanguage("de")
        val withoutProxy = host.module<HttpClientManagerWithoutProxy>("HttpClientManagerWithoutProxy")
        withoutProxy.create(api.url, "v2")
        withoutProxy.setAccessCode("abc")
        val got = answer(host.promise().also { withoutProxy.get("/servers", null, it.promise) })
        // The de set on the other module does not apply here: the path uses its own v2 prefix and
        // the default en.
        assertEquals("/v2/en/servers", got.text("path"))
    }
}
