/*
 * Runs HTTP requests for a React Native bridge through a Ktor CIO client and settles each caller's
 * Promise from the result. get, post and delete build a relative endpoint from the stored path,
 * language and url. They launch the request on a background scope, then resolve or reject from the
 * HTTP status and the JSON body's status field. create, enableProxy and disableProxy each close
 * the current client and build a new one; create stores the base URL and path that later requests
 * and rebuilds reuse, so it has to run before requests. cancelAllRequests stops every launched
 * request and swaps in a new scope.
 */
package com.torvalor

import android.util.Base64
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReadableMap
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.engine.cio.CIO
import io.ktor.client.plugins.HttpTimeout
import io.ktor.client.plugins.defaultRequest
import io.ktor.client.request.accept
import io.ktor.client.request.delete
import io.ktor.client.request.get
import io.ktor.client.request.header
import io.ktor.client.request.parameter
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpStatusCode
import io.ktor.http.contentType
import io.ktor.http.path
import java.net.InetSocketAddress
import java.net.Proxy
import java.net.URI
import java.net.URISyntaxException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.json.JSONException

class HttpClientLogic {

  /**
   * Sent as the code query parameter on get, post and delete; while null, Ktor's parameter helper
   * appends nothing.
   */
  private var accessCode: String? = null
  private var language: String = "en"
  private var client: HttpClient
  /**
   * SupervisorJob keeps one failed request from cancelling the others; this is a var because
   * cancelAllRequests replaces it.
   */
  private var suspendScope: CoroutineScope = CoroutineScope(Dispatchers.IO + SupervisorJob())
  /**
   * Set only by create; enableProxy and disableProxy reuse it as the default URL, and the request
   * methods put it only into log lines.
   */
  private var baseUrl: String = ""
  /**
   * When non-empty it is prefixed to every endpoint, ahead of the language segment.
   */
  private var path: String = ""

  init {
    client = createHttpClient()
  }

  /**
   * This first client has no default URL, so relative endpoints have no base until create installs
   * one.
   */
  private fun createHttpClient(): HttpClient {
    return HttpClient(CIO) {
      install(HttpTimeout) {
        requestTimeoutMillis = 20000
      }
      engine {
        https {
          trustManager = MyTrustManager(this)
        }
      }
    }
  }

  @Throws(JSONException::class)
  fun get(url: String, parameters: ReadableMap?, promise: Promise?) {
    // url is appended directly after language, so it needs a leading slash: language "en", url
    // "/users" gives "en/users", or "v1/en/users" when path is "v1".
    val endpoint = if (path.isEmpty()) "$language$url" else "$path/$language$url"
    val params = parameters?.let { convertMapToJson(it) }
    // Used only in log lines; the request itself resolves endpoint against the client's default
    // URL.
    val urlRequest = "$baseUrl/$endpoint"

    suspendScope.launch {
      try {
        // The endpoint is resolved against the client's default request URL
        val response: HttpResponse = client.get {
          url {
            path(endpoint)
            parameter("code", accessCode)
            params?.keys()?.forEach { key ->
              parameter(key, params[key])
            }
          }
        }

        // Any non-2xx status rejects with the status text, for example a 404 rejects with its
        // description, and the body is never read.
        if (response.status.value !in 200..299) {
          val description = response.status.description
          LogFileLogic.error("$urlRequest: $description", "API_REQUEST")
          promise?.reject("error", description)
          return@launch
        }

        val responseBody = response.body<String>()
        val json = Json.parseToJsonElement(responseBody).jsonObject
        // A body that is not a JSON object, or that lacks status, throws here and is rejected
        // through the catch block below.
        val status = json["status"]!!.jsonPrimitive.content

        // Any status other than "error" counts as success, and the raw body string is resolved
        // unparsed.
        if (status != "error") {
          promise?.resolve(responseBody)
          return@launch
        }

        val error = json["error"]!!.jsonPrimitive.content
        val errorMsg = json["error_msg"]!!.jsonPrimitive.content
        promise?.reject(error, errorMsg)
        // The event carries only the error code, not error_msg, and is sent after the Promise is
        // already rejected.
        EventEmitter.sendEvent("REQUEST_API_ERROR", error)
      } catch (e: Exception) {
        // Timeouts after 20 seconds, connection failures and JSON errors all end here; the event
        // and rejection use the processed message, while the log keeps the raw localized one.
        val errorMessage = validateErrorMessage(e)
        val logMessage = e.localizedMessage ?: "Network connection error"
        EventEmitter.sendEvent("NETWORK_SESSION_MANAGER_ERROR", errorMessage)
        LogFileLogic.error("$urlRequest: $logMessage", "API_REQUEST")
        promise?.reject("error", errorMessage)
      }
    }
  }

  @Throws(JSONException::class)
  fun post(url: String, parameters: ReadableMap?, promise: Promise?) {
    val endpoint = if (path.isEmpty()) "$language$url" else "$path/$language$url"
    // Unlike get, parameters travel as a JSON request body, and only the access code stays in the
    // query string.
    val params = convertMapToJson(parameters)
    val urlRequest = "$baseUrl/$endpoint"

    suspendScope.launch {
      try {
        val response: HttpResponse = client.post {
          url {
            path(endpoint)
            parameter("code", accessCode)
          }
          contentType(ContentType.Application.Json)
          setBody(params.toString())
        }

        if (response.status.value !in 200..299) {
          val description = response.status.description
          LogFileLogic.error("$urlRequest: $description", "API_REQUEST")
          promise?.reject("error", description)
          return@launch
        }

        val responseBody = response.body<String>()
        val json = Json.parseToJsonElement(responseBody).jsonObject
        val status = json["status"]!!.jsonPrimitive.content

        if (status != "error") {
          promise?.resolve(responseBody)
          return@launch
        }

        val error = json["error"]!!.jsonPrimitive.content
        val errorMsg = json["error_msg"]!!.jsonPrimitive.content
        promise?.reject(error, errorMsg)
        EventEmitter.sendEvent("REQUEST_API_ERROR", error)
      } catch (e: Exception) {
        val errorMessage = validateErrorMessage(e)
        val logMessage = e.localizedMessage ?: "Network connection error"
        EventEmitter.sendEvent("NETWORK_SESSION_MANAGER_ERROR", errorMessage)
        LogFileLogic.error("$urlRequest: $logMessage", "API_REQUEST")
        promise?.reject("error", errorMessage)
      }
    }
  }

  @Throws(JSONException::class)
  fun delete(url: String, parameters: ReadableMap?, promise: Promise?) {
    val endpoint = if (path.isEmpty()) "$language$url" else "$path/$language$url"
    // Parameters go into the JSON body here too, as in post, rather than into the query string.
    val params = convertMapToJson(parameters)
    val urlRequest = "$baseUrl/$endpoint"

    suspendScope.launch {
      try {
        val response: HttpResponse = client.delete {
          url {
            path(endpoint)
            parameter("code", accessCode)
          }
          contentType(ContentType.Application.Json)
          setBody(params.toString())
        }

        if (response.status.value !in 200..299) {
          val description = response.status.description
          LogFileLogic.error("$urlRequest: $description", "API_REQUEST")
          promise?.reject("error", description)
          return@launch
        }

        val responseBody = response.body<String>()
        val json = Json.parseToJsonElement(responseBody).jsonObject
        val status = json["status"]!!.jsonPrimitive.content

        if (status != "error") {
          promise?.resolve(responseBody)
          return@launch
        }

        val error = json["error"]!!.jsonPrimitive.content
        val errorMsg = json["error_msg"]!!.jsonPrimitive.content
        promise?.reject(error, errorMsg)
        EventEmitter.sendEvent("REQUEST_API_ERROR", error)
      } catch (e: Exception) {
        val errorMessage = validateErrorMessage(e)
        val logMessage = e.localizedMessage ?: "Network connection error"
        EventEmitter.sendEvent("NETWORK_SESSION_MANAGER_ERROR", errorMessage)
        LogFileLogic.error("$urlRequest: $logMessage", "API_REQUEST")
        promise?.reject("error", errorMessage)
      }
    }
  }

  @Throws(URISyntaxException::class)
  fun hasAvailableApi(api: String, promise: Promise?) {
    // Parsing happens before launching, so a malformed api throws URISyntaxException to the caller
    // instead of rejecting the Promise.
    val uri = URI(api)
    val hostBase = "${uri.scheme}://${uri.host}"

    suspendScope.launch {
      try {
        // api is absolute, so this works whether or not create has set a default URL.
        val response: HttpResponse = client.get(api)
        // Only exactly 200 counts; both outcomes carry hostBase, so the caller tells them apart by
        // resolve versus reject.
        if (response.status == HttpStatusCode.OK) {
          promise?.resolve(hostBase)
        } else {
          promise?.reject("error", hostBase)
        }
      } catch (e: Exception) {
        promise?.reject("error", hostBase)
      }
    }
  }

  fun setLanguage(language: String) {
    this.language = language
  }

  fun setAccessCode(code: String?) {
    this.accessCode = code
  }

  fun create(baseUrl: String, path: String) {
    // The old client is closed before it is replaced.
    client.close()
    client = HttpClient(CIO) {
      install(HttpTimeout) {
        requestTimeoutMillis = 20000
      }
      defaultRequest {
        url(baseUrl)
        accept(ContentType.Application.Json)
      }
      engine {
        https {
          trustManager = MyTrustManager(this)
        }
      }
    }

    // Stored after the new client is built, so enableProxy and disableProxy can rebuild with the
    // same base URL.
    this.baseUrl = baseUrl
    this.path = path
  }

  fun enableProxy(configure: ReadableMap) {
    // All four keys are read before the client is closed, so a missing key throws and leaves the
    // current client in place.
    val hostname = configure.getString("hostname")!!
    val port = configure.getInt("port")
    val password = configure.getString("password")!!
    val username = configure.getString("username")!!

    client.close()
    client = HttpClient(CIO) {
      install(HttpTimeout) {
        requestTimeoutMillis = 20000
      }
      defaultRequest {
        // Reuses the baseUrl from the last create; path is untouched and still applies to
        // endpoints.
        url(baseUrl)
        accept(ContentType.Application.Json)
        val auth = "$username:$password"
        // NO_WRAP keeps the encoded credentials on one header line; defaultRequest adds the header
        // to every request.
        val base64Auth = Base64.encodeToString(auth.toByteArray(), Base64.NO_WRAP)
        header(HttpHeaders.ProxyAuthorization, "Basic $base64Auth")
      }
      engine {
        proxy = Proxy(Proxy.Type.HTTP, InetSocketAddress(hostname, port))
        https {
          trustManager = MyTrustManager(this)
        }
      }
    }
  }

  fun disableProxy() {
    client.close()
    // Rebuilds the client without a proxy or auth header, keeping the base URL from create.
    client = HttpClient(CIO) {
      install(HttpTimeout) {
        requestTimeoutMillis = 20000
      }
      defaultRequest {
        url(baseUrl)
        accept(ContentType.Application.Json)
      }
      engine {
        https {
          trustManager = MyTrustManager(this)
        }
      }
    }
  }

  fun cancelAllRequests() {
    // Cancels every coroutine launched by get, post, delete and hasAvailableApi.
    suspendScope.cancel()
    // A cancelled scope cannot launch again, so a fresh one replaces it
    suspendScope = CoroutineScope(Dispatchers.IO + SupervisorJob())
  }
}
