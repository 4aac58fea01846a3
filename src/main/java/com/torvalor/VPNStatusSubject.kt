/*
 * Holds one observer list in the companion object, shared across the process. attach skips
 * duplicates, callObservers notifies observers in attach order, and detach removes the observer.
 */
package com.torvalor

open class VPNStatusSubject {
  companion object {
    private val observers: MutableList<VPNStatusObserver> = ArrayList()
    
    fun callObservers(value: Boolean) {
      for (observer in observers) {
        observer.update(value)
      }
    }
    
    fun attach(obs: VPNStatusObserver) {
      if (!observers.contains(obs)) {
        observers.add(obs)
      }
    }
    
    fun detach(obs: VPNStatusObserver) {
      while (observers.remove(obs)) {
      }
    }
  }
}
