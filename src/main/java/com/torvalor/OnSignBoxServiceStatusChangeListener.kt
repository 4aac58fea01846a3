/*
 * Declares a callback that receives a new status as a string.
 */
package com.torvalor

interface OnSignBoxServiceStatusChangeListener {
    fun onSignBoxServiceStatusChanged(status: String)
}
