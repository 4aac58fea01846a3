/*
 * Exposes reachability checks to React Native JavaScript as the module ServersPingManager. start
 * probes a single host on the calling thread and returns the elapsed milliseconds as a string.
 * pingServers probes a list concurrently: each pingServer call runs on the IO dispatcher, and the
 * results are gathered back on the main-dispatcher scope, which then resolves one array.
 */
package com.torvalor

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableArray
import com.facebook.react.bridge.WritableMap
import com.facebook.react.module.annotations.ReactModule
import java.io.IOException
import java.net.InetAddress
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@ReactModule(name = ServersPing.MODULE_NAME)
class ServersPing(context: ReactApplicationContext)
  : ReactContextBaseJavaModule(context) {

  /**
   * SupervisorJob keeps a failure in one launched batch from cancelling the scope for later
   * pingServers calls.
   */
  private val suspendScope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)

  override fun getName(): String {
    return MODULE_NAME
  }

  /**
   * The measured time includes DNS resolution by getByName, not only the probe. An exception from
   * name resolution propagates to the caller instead of rejecting the promise.
   */
  @ReactMethod
  @Throws(IOException::class)
  fun start(server: String, timeout: Int, promise: Promise?) {
    val beforePing: Long = System.currentTimeMillis()
    val isReachable = InetAddress.getByName(server).isReachable(timeout)
    val afterPing: Long = System.currentTimeMillis()

    if (isReachable) {
      promise?.resolve((afterPing - beforePing).toString())
    } else {
      promise?.reject("404", "server is not working")
    }
  }

  @ReactMethod
  fun pingServers(servers: ReadableArray, timeout: Int, promise: Promise?) {
    suspendScope.launch {
      val servers = servers.toArrayList()

      val array = Arguments.createArray()

      // Pings all servers concurrently; unreachable ones yield null and are skipped
      val pings: List<WritableMap?> = servers.map{
        // awaitAll returns results in input order, so surviving entries keep the order of the
        // servers argument.
        async {  pingServer(it as String, timeout) }
      }.awaitAll()

      for (ping: WritableMap? in pings) {
        if (ping !== null) {
          array.pushMap(ping)
        }
      }

      promise?.resolve(array)
    }
  }

  /**
   * Returns a map with server and ms, where ms is the elapsed time including name lookup. It
   * returns null when the host is unreachable within the timeout or when any exception occurs, so
   * one bad host never fails the batch.
   */
  suspend fun pingServer(server: String, timeout: Int): WritableMap? {
    return withContext(Dispatchers.IO) {
      try {
        val beforePing: Long = System.currentTimeMillis()
        val isReachable = InetAddress.getByName(server).isReachable(timeout)
        val afterPing: Long = System.currentTimeMillis()

        if (isReachable) {
          val data = Arguments.createMap()
          data.putString("server", server)
          data.putInt("ms", (afterPing - beforePing).toInt())

          return@withContext data
        }

        return@withContext null
      } catch (e: Exception) {
        return@withContext null
      }
    }
  }

  companion object {
    const val MODULE_NAME = "ServersPingManager"
  }
}
