/*
 * Holds one alert listener that the setter can replace or clear with null; `notifyAlert` forwards
 * to it.
 */
package com.torvalor

object SignBoxServiceAlertNotifier {
    private var listener: OnSignBoxServiceAlertListener? = null

    @Synchronized
    fun setOnSignBoxServiceAlertListener(listener: OnSignBoxServiceAlertListener?) {
        this.listener = listener
    }

    fun notifyAlert(type: String, message: String?) {
        listener?.onSignBoxServiceAlert(type, message)
    }
}
