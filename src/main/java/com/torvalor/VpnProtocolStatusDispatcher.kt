/*
 * Lets several owners receive status events from the OpenVPN helper, the SSTP notifier and the
 * SignBox notifier, each of which is given just one listener here. For each source, one bridge
 * object is registered when the first owner is added and cleared when the last owner is removed.
 * The bridge forwards every event to all owners' listeners. Owners are string keys, so adding the
 * same owner again replaces its listener. All maps and registration flags are guarded by one lock.
 */
package com.torvalor

import android.content.Context

import com.rallerio.sstp_connect.sstp_connect.OnSstpStatusChangeListener
import com.rallerio.sstp_connect.sstp_connect.SstpStatusNotifier

import de.blinkt.openvpn.OnVPNStatusChangeListener
import de.blinkt.openvpn.VPNHelper

object VpnProtocolStatusDispatcher {
    /**
     * One lock guards all three maps and flags, so registration state and listener sets change
     * together.
     */
    private val lock = Any()

    /**
     * Ordered by first insertion. Re-adding an owner replaces its listener but keeps its original
     * delivery position.
     */
    private val openVpnListeners = linkedMapOf<String, OnVPNStatusChangeListener>()
    private var isOpenVpnBridgeRegistered = false
    private val openVpnBridge = object : OnVPNStatusChangeListener {
        override fun onVPNStatusChanged(status: String) {
            // Copies the listeners under the lock and calls them outside it, so a listener can add
            // or remove owners during delivery without altering the list being iterated.
            val listeners = synchronized(lock) { openVpnListeners.values.toList() }
            listeners.forEach { listener ->
                listener.onVPNStatusChanged(status)
            }
        }

        override fun onConnectionStatusChanged(
            duration: String,
            lastPacketReceive: String,
            byteIn: String,
            byteOut: String
        ) {
            val listeners = synchronized(lock) { openVpnListeners.values.toList() }
            listeners.forEach { listener ->
                listener.onConnectionStatusChanged(duration, lastPacketReceive, byteIn, byteOut)
            }
        }
    }

    private val sstpListeners = linkedMapOf<String, OnSstpStatusChangeListener>()
    private var isSstpBridgeRegistered = false
    private val sstpBridge = object : OnSstpStatusChangeListener {
        override fun onSstpStatusChanged(status: String) {
            val listeners = synchronized(lock) { sstpListeners.values.toList() }
            listeners.forEach { listener ->
                listener.onSstpStatusChanged(status)
            }
        }
    }

    private val signBoxListeners = linkedMapOf<String, OnSignBoxServiceStatusChangeListener>()
    private var isSignBoxBridgeRegistered = false
    private val signBoxBridge = object : OnSignBoxServiceStatusChangeListener {
        override fun onSignBoxServiceStatusChanged(status: String) {
            val listeners = synchronized(lock) { signBoxListeners.values.toList() }
            listeners.forEach { listener ->
                listener.onSignBoxServiceStatusChanged(status)
            }
        }
    }

    fun addOpenVpnListener(
        owner: String,
        context: Context,
        listener: OnVPNStatusChangeListener
    ) {
        synchronized(lock) {
            openVpnListeners[owner] = listener
            // Only the first owner installs the bridge; later owners just join the map.
            if (!isOpenVpnBridgeRegistered) {
                VPNHelper(context.applicationContext).setOnVPNStatusChangeListener(openVpnBridge)
                isOpenVpnBridgeRegistered = true
            }
        }
    }

    fun removeOpenVpnListener(owner: String) {
        synchronized(lock) {
            openVpnListeners.remove(owner)
            // Removing an unknown owner is harmless. With owners A and B, removing A keeps the
            // bridge and removing B clears it.
            if (openVpnListeners.isEmpty() && isOpenVpnBridgeRegistered) {
                VPNHelper.clearOnVPNStatusChangeListener()
                isOpenVpnBridgeRegistered = false
            }
        }
    }

    fun addSstpListener(owner: String, listener: OnSstpStatusChangeListener) {
        synchronized(lock) {
            sstpListeners[owner] = listener
            if (!isSstpBridgeRegistered) {
                SstpStatusNotifier.setOnSstpStatusChangeListener(sstpBridge)
                isSstpBridgeRegistered = true
            }
        }
    }

    fun removeSstpListener(owner: String) {
        synchronized(lock) {
            sstpListeners.remove(owner)
            if (sstpListeners.isEmpty() && isSstpBridgeRegistered) {
                // Passing null unregisters the bridge, matching the clear call used for OpenVPN.
                SstpStatusNotifier.setOnSstpStatusChangeListener(null)
                isSstpBridgeRegistered = false
            }
        }
    }

    fun addSignBoxListener(owner: String, listener: OnSignBoxServiceStatusChangeListener) {
        synchronized(lock) {
            signBoxListeners[owner] = listener
            if (!isSignBoxBridgeRegistered) {
                SignBoxServiceStatusNotifier.setOnSignBoxServiceStatusChangeListener(signBoxBridge)
                isSignBoxBridgeRegistered = true
            }
        }
    }

    fun removeSignBoxListener(owner: String) {
        synchronized(lock) {
            signBoxListeners.remove(owner)
            // Same last-owner rule as the other two sources.
            if (signBoxListeners.isEmpty() && isSignBoxBridgeRegistered) {
                SignBoxServiceStatusNotifier.setOnSignBoxServiceStatusChangeListener(null)
                isSignBoxBridgeRegistered = false
            }
        }
    }
}
