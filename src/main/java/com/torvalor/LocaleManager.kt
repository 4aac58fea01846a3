/*
 * Lets JavaScript read the device's preferred language as a bare language code such as "en".
 */
package com.torvalor

import android.os.LocaleList
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.module.annotations.ReactModule

@ReactModule(name = LocaleManager.MODULE_NAME)
class LocaleManager(reactContext: ReactApplicationContext) :
    ReactContextBaseJavaModule(reactContext) {

    companion object {
        const val MODULE_NAME = "LocaleManager"
    }

    override fun getName() = MODULE_NAME

    @ReactMethod
    fun getSystemLocale(promise: Promise) {
        // The default LocaleList is in the user's order of preference, so index 0 is the top
        // choice; only its language part is returned, without region.
        promise.resolve(LocaleList.getDefault().get(0).language)
    }
}
