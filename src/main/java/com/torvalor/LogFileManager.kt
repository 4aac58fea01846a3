/*
 * React Native module that forwards each JavaScript logging, read and clear call unchanged to
 * LogFileLogic. Entries from JavaScript and from native code therefore land in the same file, in
 * the order the calls arrive.
 */
package com.torvalor

import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.module.annotations.ReactModule

@ReactModule(name = LogFileManager.MODULE_NAME)
class LogFileManager(reactContext: ReactApplicationContext) :
    ReactContextBaseJavaModule(reactContext) {

    companion object {
        const val MODULE_NAME = "LogFileManager"
    }

    override fun getName(): String {
        return MODULE_NAME
    }

    @ReactMethod
    fun info(message: String, logType: String) {
        LogFileLogic.info(message, logType)
    }

    @ReactMethod
    fun warning(message: String, logType: String) {
        LogFileLogic.warning(message, logType)
    }

    @ReactMethod
    fun error(message: String, logType: String) {
        LogFileLogic.error(message, logType)
    }

    @ReactMethod
    fun severe(message: String, logType: String) {
        LogFileLogic.severe(message, logType)
    }

    @ReactMethod
    fun read(promise: Promise) {
        // If LogFileLogic was never configured, JavaScript receives an empty string rather than an
        // error.
        LogFileLogic.read(promise)
    }

    @ReactMethod
    fun clear() {
        LogFileLogic.clear()
    }
}
