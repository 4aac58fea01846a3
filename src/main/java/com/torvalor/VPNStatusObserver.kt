package com.torvalor

/**
 * Receives the Boolean passed to VPNStatusSubject.callObservers, once per call.
 */
interface VPNStatusObserver {
  fun update(value: Boolean)
}
