// Host part (test scope): Robolectric creates this in place of MainApplication. SoLoader can't
// load native libraries on the JVM, so it is put in test mode before MainApplication.onCreate runs.
// A phone starts the app in a new process, while Robolectric keeps one JVM's objects across tests,
// so what the app keeps for its process is cleared first.
package com.torvalor

import com.facebook.soloader.SoLoader

class TestMainApplication : MainApplication() {
    override fun onCreate() {
        SoLoader.setInTestMode()
        LogFileLogic::class.java.getDeclaredField("isConfigured").apply { isAccessible = true }.set(LogFileLogic, false)
        StorageGetter::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        (VPNStatusSubject::class.java.getDeclaredField("observers").apply { isAccessible = true }.get(null) as MutableList<*>).clear()
        super.onCreate()
    }
}
