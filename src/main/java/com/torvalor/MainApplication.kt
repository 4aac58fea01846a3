/*
 * Application class that supplies the React Native host. At process start it loads native
 * libraries, configures the file logger and sets up libbox with base, working and temp
 * directories.
 */
package com.torvalor

import android.app.Application
import android.util.Log
import com.facebook.react.ReactApplication
import com.facebook.react.ReactHost
import com.facebook.react.ReactNativeHost
import com.facebook.react.defaults.DefaultReactHost
import com.facebook.react.soloader.OpenSourceMergedSoMapping
import com.facebook.soloader.SoLoader
import io.nekohasekai.libbox.Libbox
import io.nekohasekai.libbox.SetupOptions

open class MainApplication : Application(), ReactApplication {
  override val reactNativeHost: ReactNativeHost = MainReactNativeHost(this)

  override val reactHost: ReactHost
    get() = DefaultReactHost.getDefaultReactHost(applicationContext, reactNativeHost)

  override fun onCreate() {
    super.onCreate()
    // SoLoader must be initialised before any React Native native library is loaded.
    SoLoader.init(this, OpenSourceMergedSoMapping)
    LogFileLogic.configure(this)
    setupLibbox()
  }

  private fun setupLibbox() {
    val baseDir = filesDir
    baseDir.mkdirs()

    // getExternalFilesDir returns null when external storage is unavailable, and the internal
    // files directory then serves as both base and working path.
    val workingDir = (getExternalFilesDir(null) ?: filesDir)
      .also { it.mkdirs() }

    val tempDir = cacheDir.also { it.mkdirs() }

    // runCatching turns a libbox setup failure into a log entry, so the app still starts.
    runCatching {
      Libbox.setup(
        SetupOptions().apply {
          basePath = baseDir.path
          workingPath = workingDir.path
          tempPath = tempDir.path
          logMaxLines = 3_000L
          debug = false
        }
      )
    }.onFailure { Log.e("MainApplication", "Libbox.setup failed", it) }
  }
}
