/*
 * Declares a callback that receives an alert type and an optional message.
 */
package com.torvalor

interface OnSignBoxServiceAlertListener {
    fun onSignBoxServiceAlert(type: String, message: String?)
}
