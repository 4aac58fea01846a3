// Part of the stand-in for the OpenVPN engine (see OpenVPNService.kt): hands its state changes to
// the listeners added here.
package de.blinkt.openvpn.core

import android.content.Intent
import java.util.concurrent.CopyOnWriteArrayList

object VpnStatus {
    interface StateListener {
        fun updateState(state: String, logMessage: String, localizedResId: Int, level: ConnectionStatus, intent: Intent?)

        fun setConnectedVPN(uuid: String?)
    }

    private val stateListeners = CopyOnWriteArrayList<StateListener>()

    @JvmStatic
    fun addStateListener(listener: StateListener) {
        stateListeners.addIfAbsent(listener)
    }

    @JvmStatic
    fun removeStateListener(listener: StateListener) {
        stateListeners.remove(listener)
    }

    internal fun updateState(state: String, logMessage: String, level: ConnectionStatus) {
        stateListeners.forEach { it.updateState(state, logMessage, 0, level, null) }
    }
}
