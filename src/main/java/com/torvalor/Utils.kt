/*
 * Helpers shared by the native modules. They convert React Native maps and arrays to org.json
 * objects, turn network exceptions into short error strings, check whether a service is running,
 * and read string lists from React arrays or kotlinx JSON.
 */
package com.torvalor

import android.app.ActivityManager
import android.content.Context

import com.facebook.react.bridge.ReadableArray
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.bridge.ReadableType

import io.ktor.client.network.sockets.ConnectTimeoutException
import io.ktor.client.network.sockets.SocketTimeoutException

import java.io.IOException
import java.net.ConnectException
import java.net.NoRouteToHostException
import java.net.SocketException
import java.net.UnknownHostException
import java.util.concurrent.TimeoutException

import javax.net.ssl.SSLException

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonPrimitive

import org.json.JSONArray
import org.json.JSONObject

/**
 * Copies each key, recursing into nested maps and arrays. A null map gives null, and every number
 * becomes a Double, so 3 is stored as 3.0.
 */
fun convertMapToJson(readableMap: ReadableMap?): JSONObject? {
  if (readableMap == null) return null

  val jsonObject = JSONObject()
  val iterator = readableMap.keySetIterator()

  while (iterator.hasNextKey()) {
    val key = iterator.nextKey()
    val valueType = readableMap.getType(key)

    when (valueType) {
      ReadableType.Null -> jsonObject.put(key, JSONObject.NULL)
      ReadableType.Boolean -> jsonObject.put(key, readableMap.getBoolean(key))
      ReadableType.Number -> jsonObject.put(key, readableMap.getDouble(key))
      ReadableType.String -> jsonObject.put(key, readableMap.getString(key))
      ReadableType.Map -> jsonObject.put(key, convertMapToJson(readableMap.getMap(key)))
      // The !! asserts that a key typed as Array yields a non-null array.
      ReadableType.Array -> jsonObject.put(key, convertArrayToJson(readableMap.getArray(key)!!))
    }
  }

  return jsonObject
}

fun convertArrayToJson(readableArray: ReadableArray): JSONArray {
  val jsonArray = JSONArray()
  val size = readableArray.size()

  for (i in 0 until size) {
    when (readableArray.getType(i)) {
      ReadableType.Null -> {} // null entries are skipped
      ReadableType.Boolean -> jsonArray.put(readableArray.getBoolean(i))
      ReadableType.Number -> jsonArray.put(readableArray.getDouble(i))
      ReadableType.String -> jsonArray.put(readableArray.getString(i))
      ReadableType.Map -> jsonArray.put(convertMapToJson(readableArray.getMap(i)))
      ReadableType.Array -> jsonArray.put(readableArray.getArray(i)?.let { convertArrayToJson(it) })
    }
  }

  return jsonArray
}

/**
 * Branch order matters. ConnectException and NoRouteToHostException are SocketExceptions, and
 * SSLException is an IOException, so the first branch must come before the general ones. For
 * example, a ConnectException maps to "API is blocked", not "Reconnection error". Any other
 * IOException also maps to "API is blocked".
 */
fun validateErrorMessage(error: Exception): String {
  return when (error) {
    is SSLException,
      is TimeoutException,
      is ConnectTimeoutException,
      is UnknownHostException,
      is ConnectException,
      is NoRouteToHostException,
      is SocketTimeoutException -> {
        "API is blocked"
      }
    is SocketException -> {
      "Reconnection error"
    }
    is IOException -> {
      "API is blocked"
    }
    else -> "Network connection error"
  }
}

/**
 * Matches the service by its fully qualified class name against the running services that
 * ActivityManager reports.
 */
fun <T> isServiceRunning(context: Context, service: Class<T>) =
  (context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager).getRunningServices(Integer.MAX_VALUE)
    .any { it.service.className == service.name }

/**
 * Drops items that are not Strings. A null receiver gives an empty list.
 */
@Suppress("UNCHECKED_CAST")
fun ReadableArray?.toArrayListOfStrings(): List<String> {
    val arrayData = this?.toArrayList()
    
    return arrayData?.filterIsInstance<String>() ?: listOf()
}

/**
 * Same filtering as above, with duplicates collapsed into a set.
 */
@Suppress("UNCHECKED_CAST")
fun getStringSet(data: ReadableArray?): Set<String> = (data?.toArrayList()?.filterIsInstance<String>())?.toSet() ?: setOf()

/**
 * A missing key gives an empty list, and JSON null items are dropped. Primitives keep their text,
 * so 5 becomes "5". A value that is not an array, or an object item, throws.
 */
fun getStringList(vpnProtocolJSON: JsonObject, key: String): List<String> =
  vpnProtocolJSON[key]?.jsonArray
    ?.mapNotNull { it.jsonPrimitive.contentOrNull } ?: listOf()
