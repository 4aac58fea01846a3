/*
 * Exposes HTTP requests and client settings to React Native JavaScript under the name
 * HttpClientManager. Each bridged method forwards its arguments unchanged to one HttpClientLogic
 * created with the module. Whatever state setLanguage, setAccessCode, create and the proxy calls
 * leave behind lives in that object. Request methods and hasAvailableApi pass the nullable Promise
 * through for HttpClientLogic to settle, while the setters return nothing to JavaScript.
 */
package com.torvalor

import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.module.annotations.ReactModule

@ReactModule(name = HttpClientManager.MODULE_NAME)
class HttpClientManager(reactContext: ReactApplicationContext) : ReactContextBaseJavaModule(reactContext) {
    /**
     * One instance per module object, shared by the request and settings calls.
     */
    private val httpClientLogic = HttpClientLogic()

    companion object {
        // Used both by @ReactModule and by getName, so the registered name and the reported name
        // stay the same.
        const val MODULE_NAME = "HttpClientManager"
    }

    override fun getName(): String = MODULE_NAME

    @ReactMethod
    public fun get(url: String, parameters: ReadableMap?, promise: Promise?) {
        httpClientLogic.get(url, parameters, promise)
    }

    @ReactMethod
    public fun post(url: String, parameters: ReadableMap?, promise: Promise?) {
        httpClientLogic.post(url, parameters, promise)
    }

    @ReactMethod
    public fun delete(url: String, parameters: ReadableMap?, promise: Promise?) {
        httpClientLogic.delete(url, parameters, promise)
    }

    @ReactMethod
    public fun setLanguage(language: String) {
        httpClientLogic.setLanguage(language)
    }

    @ReactMethod
    public fun setAccessCode(code: String?) {
        httpClientLogic.setAccessCode(code)
    }

    @ReactMethod
    public fun create(baseUrl: String, path: String) {
        httpClientLogic.create(baseUrl, path)
    }

    @ReactMethod
    public fun enableProxy(configure: ReadableMap) {
        httpClientLogic.enableProxy(configure)
    }

    @ReactMethod
    public fun disableProxy() {
        httpClientLogic.disableProxy()
    }

    @ReactMethod
    public fun cancelAllRequests() {
        httpClientLogic.cancelAllRequests()
    }

    @ReactMethod
    public fun hasAvailableApi(api: String, promise: Promise?) {
        httpClientLogic.hasAvailableApi(api, promise)
    }
}
