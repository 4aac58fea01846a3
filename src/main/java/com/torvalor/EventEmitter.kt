/*
 * Sends named events with an optional string payload to JavaScript through React Native's device
 * event emitter. initialize must run before sendEvent or getInstance; otherwise both throw
 * IllegalStateException. Each initialize call replaces the stored instance.
 */
package com.torvalor

import com.facebook.react.bridge.ReactContext
import com.facebook.react.modules.core.DeviceEventManagerModule

/**
 * A single instance is bound to the latest ReactContext given to initialize, so events reach the
 * context that React Native built last.
 */
class EventEmitter private constructor(private val context: ReactContext) {

    private fun emit(eventName: String, params: String?) {
        context
            .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
            .emit(eventName, params)
    }

    companion object {
        const val statusConnection: String = "STATUS_CONNECTION"
        const val networkSessionManagerError: String = "NETWORK_SESSION_MANAGER_ERROR"
        const val requestApiError: String = "REQUEST_API_ERROR"

        fun sendEvent(eventName: String, params: String?) =
            getInstance().emit(eventName, params)

        @Volatile
        private var instance: EventEmitter? = null

        /**
         * The first read of the volatile field skips the lock. Inside the lock the field is only
         * read again, because this path never creates an instance.
         */
        fun getInstance(): EventEmitter =
            instance ?: synchronized(this) {
                instance ?: throw IllegalStateException(
                    "EventEmitter is not initialized. Call EventEmitter.initialize(context) first."
                )
            }

        fun initialize(context: ReactContext) {
            synchronized(this) {
                instance = EventEmitter(context)
            }
        }
    }
}
