/*
 * Exposes the app's native modules to React Native and supplies no view managers.
 * createNativeModules first initializes EventEmitter and StorageGetter with the React context,
 * then builds one instance of each module from that same context.
 */
package com.torvalor

import android.view.View

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.uimanager.ReactShadowNode
import com.facebook.react.uimanager.ViewManager

class TorvaLorPackage : ReactPackage {
  /**
   * An empty list, so this package contributes no native view components.
   */
  override fun createViewManagers(reactContext: ReactApplicationContext): List<ViewManager<View, ReactShadowNode<*>>> = mutableListOf()

  override fun createNativeModules(reactContext: ReactApplicationContext): List<NativeModule> {
    // These two are initialized before any of the modules below is constructed.
    EventEmitter.initialize(reactContext)
    StorageGetter.initialize(reactContext)
    return listOf<ReactContextBaseJavaModule>(
      SstpVpnManager(reactContext),
      ConnectionStatusManager(reactContext),
      HttpClientManager(reactContext),
      LocaleManager(reactContext),
      ServersPing(reactContext),
      HttpClientManagerWithoutProxy(reactContext),
      NetworkTrafficCheckManager(reactContext),
      OpenVPNManager(reactContext),
      LogFileManager(reactContext),
      SignBoxManager(reactContext),
      InstalledAppsManager(reactContext)
    ).toMutableList()
  }
}
