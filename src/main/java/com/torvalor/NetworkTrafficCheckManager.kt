/*
 * A React Native module that probes an address without blocking the caller. Each call starts a
 * coroutine on the IO dispatcher that opens an HTTP connection, reads the status code and closes
 * the connection. It then settles the JavaScript promise on the main dispatcher, or rejects it
 * with the exception message when an I/O error occurs.
 */
package com.torvalor

import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class NetworkTrafficCheckManager(reactContext: ReactApplicationContext) :
    ReactContextBaseJavaModule(reactContext) {

    override fun getName(): String {
        return MODULE_NAME
    }

    // Resolves true when the address answers with HTTP 200
    @ReactMethod
    fun checkTrafficNetwork(address: String, promise: Promise) {
        // Each call builds its own scope, so several checks can run at the same time without
        // sharing state.
        CoroutineScope(Dispatchers.IO).launch {
            var connection: HttpURLConnection? = null
            try {
                // A malformed address throws MalformedURLException, an IOException, so it ends in
                // the catch block as a rejection.
                val url = URL(address)
                connection = url.openConnection() as HttpURLConnection
                connection.setRequestProperty("User-Agent", "Mozilla/5.0")
                // Connecting and reading the response each wait at most 5000 ms.
                connection.connectTimeout = 5000
                connection.readTimeout = 5000
                connection.connect()

                // Any code other than 200, such as 204 or 404, resolves false rather than
                // rejecting.
                val code = connection.responseCode

                connection.disconnect()

                withContext(Dispatchers.Main) {
                    promise.resolve(code == 200);
                }

            } catch (e: IOException) {
                // connection is still null when the failure happened before openConnection
                // returned.
                connection?.disconnect()
                withContext(Dispatchers.Main) {
                    promise.reject("error", e.message);
                }
            }
        }
    }

    companion object {
        /**
         * JavaScript finds the module under this name.
         */
        const val MODULE_NAME = "NetworkTrafficCheckManager"
    }
}
