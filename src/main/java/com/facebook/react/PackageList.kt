package com.facebook.react

import com.facebook.react.shell.MainReactPackage

/**
 * The autolinked package list. React Native's Gradle plugin generates it from the app's npm
 * dependencies; in its plainest form it holds React Native's own core package.
 */
class PackageList(private val reactNativeHost: ReactNativeHost) {
  val packages: ArrayList<ReactPackage>
    get() = arrayListOf(MainReactPackage())
}
