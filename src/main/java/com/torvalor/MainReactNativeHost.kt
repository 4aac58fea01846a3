/*
 * Configures React Native with the autolinked packages plus TorvaLorPackage and a bundle entry
 * named "index". Developer support is off, Hermes is on and the new architecture is off.
 */
package com.torvalor

import com.facebook.react.PackageList
import com.facebook.react.ReactPackage
import com.facebook.react.defaults.DefaultReactNativeHost

class MainReactNativeHost(application: MainApplication) : DefaultReactNativeHost(application) {
  override fun getPackages(): List<ReactPackage> =
      PackageList(this).packages.apply {
        add(TorvaLorPackage())
      }

  override fun getJSMainModuleName(): String = "index"

  override fun getUseDeveloperSupport(): Boolean = false

  override val isNewArchEnabled: Boolean = false
  override val isHermesEnabled: Boolean = true
}
