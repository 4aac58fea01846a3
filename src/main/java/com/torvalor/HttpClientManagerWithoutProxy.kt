/*
 * Bridges the same HTTP calls to JavaScript as HttpClientManager, but under its own module name.
 * It builds a separate HttpClientLogic, and every method passes its arguments straight to it.
 * Settings and proxy calls made through this module therefore reach that instance, not the one
 * held by HttpClientManager. Methods that take a Promise leave resolving or rejecting it to
 * HttpClientLogic, and the others return nothing to the JavaScript side.
 */
package com.torvalor

import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.module.annotations.ReactModule

@ReactModule(name = HttpClientManagerWithoutProxy.MODULE_NAME)
class HttpClientManagerWithoutProxy(reactContext: ReactApplicationContext) : ReactContextBaseJavaModule(reactContext) {
    /**
     * Created with the module and used by every bridged method below, so calls made through this
     * module share its state.
     */
    private val httpClientLogic = HttpClientLogic()

    companion object {
        // Read by the annotation and by getName, keeping the JavaScript-visible name in one place.
        const val MODULE_NAME = "HttpClientManagerWithoutProxy"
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
