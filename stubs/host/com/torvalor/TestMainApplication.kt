// Host part (test scope): Robolectric creates this in place of MainApplication. SoLoader can't
// load native libraries on the JVM, so it is put in test mode before MainApplication.onCreate runs.
package com.torvalor

import com.facebook.soloader.SoLoader

class TestMainApplication : MainApplication() {
    override fun onCreate() {
        SoLoader.setInTestMode()
        super.onCreate()
    }
}
