/*
 * Turns status reports from three groups of VPN protocol engines (OpenVPN, SSTP, and the protocols
 * served by the SignBox listeners) into one stream of STATUS_CONNECTION events for the React
 * Native side. It also writes each engine's error messages to the log file, together with the last
 * configured server. JavaScript calls subscribeStatusVPNChanged with a protocol name to attach
 * that group's status and error listeners, and calls unsubscribeStatusVPNChanged with the same
 * name to detach them. All status listeners share the isConnected flag and two pending coroutine
 * jobs. A connect report emits SUCCESS_CONNECTED at once and CONNECTED 2 s later, while a
 * disconnect or error report is emitted 400 ms later, so an opposite report arriving first cancels
 * it.
 */
package com.torvalor

import android.content.Intent
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.module.annotations.ReactModule
import com.rallerio.sstp_connect.sstp_connect.OnSstpErrorMessageListener
import com.rallerio.sstp_connect.sstp_connect.OnSstpStatusChangeListener
import com.rallerio.sstp_connect.sstp_connect.SstpErrorMessageNotifier
import de.blinkt.openvpn.OnVPNStatusChangeListener
import de.blinkt.openvpn.core.ConnectionStatus
import de.blinkt.openvpn.core.VpnStatus
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * React Native registers this class under MODULE_NAME, which getName returns, so the JavaScript
 * side reaches it by that string.
 */
@ReactModule(name = ConnectionStatusManager.MODULE_NAME)
class ConnectionStatusManager(reactContext: ReactApplicationContext) :
    ReactContextBaseJavaModule(reactContext) {
    companion object {
        const val MODULE_NAME = "ConnectionStatusManager"
        /**
         * These are the owner keys passed to VpnProtocolStatusDispatcher when a listener is added.
         * Removal passes only the key, so each group's listener is added and removed under the
         * same constant.
         */
        private const val OPEN_VPN_LISTENER_OWNER = "ConnectionStatusManager:OpenVPN"
        private const val SSTP_LISTENER_OWNER = "ConnectionStatusManager:SSTP"
        private const val SIGN_BOX_LISTENER_OWNER = "ConnectionStatusManager:SignBox"
    }

    /**
     * Holds the pending CONNECTED emission. Any disconnect, stop or error report cancels it and
     * clears it, and so does unsubscribeStatusVPNChanged.
     */
    private var delayedConnectedStatusJob: Job? = null
    /**
     * Holds the pending DISCONNECTED or ERROR emission. A connect report cancels and clears it,
     * and each later disconnect or error report replaces it with a fresh 400 ms wait.
     */
    private var delayedDisconnectedStatusJob: Job? = null

    /**
     * Every write, even one that repeats the current value, is passed on to VPNStatusSubject, so
     * where an assignment sits relative to event emission decides when observers hear the change.
     */
    var isConnected = false
        set(value) {
            field = value
            VPNStatusSubject.callObservers(value)
        }

    private val currentContext: ReactApplicationContext = reactContext

    /**
     * Used only to build log messages: the last configured server and, for SignBox alerts, the
     * current protocol.
     */
    private val storageGetter: StorageGetter = StorageGetter.getInstance()

    private val openVpnStatusListener = object : OnVPNStatusChangeListener {
        override fun onVPNStatusChanged(status: String) {
            // Any status string not matched by a branch is ignored and changes nothing.
            when (status) {
                "connected" -> {
                    // isConnected is set before any event is sent. CONNECTED follows 2000 ms later
                    // unless a disconnect or error report cancels it. For example, "connected"
                    // then "disconnected" 1500 ms later gives SUCCESS_CONNECTED, then DISCONNECTED
                    // at 1900 ms, and no CONNECTED at all.
                    isConnected = true
                    EventEmitter.sendEvent(
                        "STATUS_CONNECTION", "SUCCESS_CONNECTED"
                    )
                    delayedConnectedStatusJob?.cancel()
                    // A DISCONNECTED or ERROR still pending from a report less than 400 ms earlier
                    // is stale once the link is up again.
                    delayedDisconnectedStatusJob?.cancel()
                    delayedDisconnectedStatusJob = null
                    // Each job runs in a new CoroutineScope on the main dispatcher, so the stored
                    // Job reference is the only handle a later report has to cancel it.
                    delayedConnectedStatusJob = CoroutineScope(Dispatchers.Main).launch {
                        delay(2000L)
                        EventEmitter.sendEvent(
                            "STATUS_CONNECTION", "CONNECTED"
                        )
                    }
                }

                "connecting" -> {
                    // This is emitted at once and leaves isConnected and both pending jobs as they
                    // are, so a CONNECTED or DISCONNECTED already scheduled still fires.
                    EventEmitter.sendEvent(
                        "STATUS_CONNECTION", "CONNECTING"
                    )
                }

                "disconnected" -> {
                    delayedConnectedStatusJob?.cancel()
                    delayedConnectedStatusJob = null
                    delayedDisconnectedStatusJob?.cancel()
                    // isConnected stays true for 400 ms after "disconnected", and observers hear
                    // false only when DISCONNECTED is emitted. A repeat report restarts the 400 ms
                    // wait, and a "connected" within it cancels the wait.
                    delayedDisconnectedStatusJob = CoroutineScope(Dispatchers.Main).launch {
                        delay(400L)
                        isConnected = false
                        EventEmitter.sendEvent(
                            "STATUS_CONNECTION", "DISCONNECTED"
                        )
                    }
                }

                "denied", "no_connection", "error" -> {
                    // Denied, no_connection and error take the same path as a disconnect but end
                    // with ERROR. The same 400 ms window lets a "connected" report that follows
                    // cancel them.
                    delayedConnectedStatusJob?.cancel()
                    delayedConnectedStatusJob = null
                    delayedDisconnectedStatusJob?.cancel()
                    delayedDisconnectedStatusJob = CoroutineScope(Dispatchers.Main).launch {
                        delay(400L)
                        isConnected = false
                        EventEmitter.sendEvent(
                            "STATUS_CONNECTION", "ERROR"
                        )
                    }
                }

                "disconnecting" -> {
                    EventEmitter.sendEvent(
                        "STATUS_CONNECTION", "DISCONNECTING"
                    )
                }
            }
        }

        // Traffic figures (duration, last packet, bytes in and out) are not used here.
        override fun onConnectionStatusChanged(
            duration: String, lastPacketReceive: String, byteIn: String, byteOut: String
        ) {
        }
    }

    private val openVPNErrorListener: VpnStatus.StateListener = object : VpnStatus.StateListener {
        override fun updateState(
            state: String,
            logMessage: String,
            localizedResId: Int,
            level: ConnectionStatus,
            intent: Intent?
        ) {
            // Only these three levels are written to the log file. Every other level falls into
            // the empty branch, and none of them affects isConnected or the emitted events.
            when (level) {
                ConnectionStatus.LEVEL_NOTCONNECTED, ConnectionStatus.LEVEL_AUTH_FAILED, ConnectionStatus.LEVEL_NONETWORK -> {
                    LogFileLogic.error(
                        "[openvpn] > $level - $state - $logMessage > ${storageGetter.getLastConfiguredServer()}",
                        "VPN_PROTOCOL"
                    )
                }

                else -> {}
            }
        }

        override fun setConnectedVPN(uuid: String?) {}
    }

    /**
     * Each SSTP error message is written to the log file with the last configured server. It does
     * not touch isConnected or the status events.
     */
    private val sstpErrorListener: OnSstpErrorMessageListener = object : OnSstpErrorMessageListener {
        override fun onSstpErrorMessage(message: String) {
            LogFileLogic.error(
                "[sstp] > $message > ${storageGetter.getLastConfiguredServer()}",
                "VPN_PROTOCOL"
            )
        }
    }

    private val sstpStatusListener: OnSstpStatusChangeListener =
        object : OnSstpStatusChangeListener {
            override fun onSstpStatusChanged(status: String) {
                // This follows the OpenVPN status listener branch for branch, except that "denied"
                // has no case here and is ignored like any other unknown status.
                when (status) {
                    "connected" -> {
                        isConnected = true
                        EventEmitter.sendEvent(
                            "STATUS_CONNECTION", "SUCCESS_CONNECTED"
                        )
                        delayedConnectedStatusJob?.cancel()
                        delayedDisconnectedStatusJob?.cancel()
                        delayedDisconnectedStatusJob = null
                        delayedConnectedStatusJob = CoroutineScope(Dispatchers.Main).launch {
                            delay(2000L)
                            EventEmitter.sendEvent(
                                "STATUS_CONNECTION", "CONNECTED"
                            )
                        }
                    }

                    "connecting" -> {
                        EventEmitter.sendEvent(
                            "STATUS_CONNECTION", "CONNECTING"
                        )
                    }

                    "disconnected" -> {
                        delayedConnectedStatusJob?.cancel()
                        delayedConnectedStatusJob = null
                        delayedDisconnectedStatusJob?.cancel()
                        delayedDisconnectedStatusJob = CoroutineScope(Dispatchers.Main).launch {
                            delay(400L)
                            isConnected = false
                            EventEmitter.sendEvent(
                                "STATUS_CONNECTION", "DISCONNECTED"
                            )
                        }
                    }

                    "no_connection", "error" -> {
                        delayedConnectedStatusJob?.cancel()
                        delayedConnectedStatusJob = null
                        delayedDisconnectedStatusJob?.cancel()
                        delayedDisconnectedStatusJob = CoroutineScope(Dispatchers.Main).launch {
                            delay(400L)
                            isConnected = false
                            EventEmitter.sendEvent(
                                "STATUS_CONNECTION", "ERROR"
                            )
                        }
                    }

                    "disconnecting" -> {
                        EventEmitter.sendEvent(
                            "STATUS_CONNECTION", "DISCONNECTING"
                        )
                    }
                }
            }
        }

    /**
     * SignBox reports "started", "stopped", "starting" and "stopping", which map to the same
     * events as connected, disconnected, connecting and disconnecting.
     */
    private val signBoxStatusListener = object : OnSignBoxServiceStatusChangeListener {
        override fun onSignBoxServiceStatusChanged(status: String) {
            when (status) {
                "started" -> {
                    isConnected = true
                    EventEmitter.sendEvent("STATUS_CONNECTION", "SUCCESS_CONNECTED")
                    delayedConnectedStatusJob?.cancel()
                    delayedDisconnectedStatusJob?.cancel()
                    delayedDisconnectedStatusJob = null
                    delayedConnectedStatusJob = CoroutineScope(Dispatchers.Main).launch {
                        delay(2000L)
                        EventEmitter.sendEvent("STATUS_CONNECTION", "CONNECTED")
                    }
                }
                "stopped" -> {
                    delayedConnectedStatusJob?.cancel()
                    delayedConnectedStatusJob = null
                    delayedDisconnectedStatusJob?.cancel()
                    delayedDisconnectedStatusJob = CoroutineScope(Dispatchers.Main).launch {
                        delay(400L)
                        isConnected = false
                        EventEmitter.sendEvent("STATUS_CONNECTION", "DISCONNECTED")
                    }
                }
                "error" -> {
                    // Unlike the other error paths, isConnected becomes false at once rather than
                    // after 400 ms. Observers therefore hear false even when a "started" arriving
                    // within the window cancels the ERROR event.
                    isConnected = false
                    delayedConnectedStatusJob?.cancel()
                    delayedConnectedStatusJob = null
                    delayedDisconnectedStatusJob?.cancel()
                    delayedDisconnectedStatusJob = CoroutineScope(Dispatchers.Main).launch {
                        delay(400L)
                        EventEmitter.sendEvent("STATUS_CONNECTION", "ERROR")
                    }
                }
                "starting" -> {
                    EventEmitter.sendEvent("STATUS_CONNECTION", "CONNECTING")
                }
                "stopping" -> {
                    EventEmitter.sendEvent("STATUS_CONNECTION", "DISCONNECTING")
                }
            }
        }
    }

    private val signBoxErrorListener = object : OnSignBoxServiceAlertListener {
        override fun onSignBoxServiceAlert(type: String, message: String?) {
            // When the message is null, a fixed fallback text is logged instead. The log line is
            // prefixed with the current protocol from storage.
            val logMessage = message ?: "unknow error"
            LogFileLogic.error(
                "[${storageGetter.getCurrentProtocol()}] > $logMessage > ${storageGetter.getLastConfiguredServer()}",
                "VPN_PROTOCOL"
            )
        }
    }

    override fun getName(): String {
        return MODULE_NAME
    }

    /**
     * Attaches the status and error listeners for one protocol group. A name outside the listed
     * ones does nothing. The same name must later be passed to unsubscribeStatusVPNChanged to
     * detach that group.
     */
    @ReactMethod
    fun subscribeStatusVPNChanged(currentProtocol: String) {
        when (currentProtocol) {
            "openvpn" -> {
                VpnStatus.addStateListener(openVPNErrorListener)
                VpnProtocolStatusDispatcher.addOpenVpnListener(
                    OPEN_VPN_LISTENER_OWNER,
                    currentContext,
                    openVpnStatusListener
                )
            }

            "sstp" -> {
                VpnProtocolStatusDispatcher.addSstpListener(SSTP_LISTENER_OWNER, sstpStatusListener)
                // The error listener is set through a setter rather than added, and unsubscribing
                // clears it by passing null.
                SstpErrorMessageNotifier.setOnSstpErrorMessageListener(sstpErrorListener)
            }

            "vless-ws", "reality", "ss2022", "hysteria2" -> {
                VpnProtocolStatusDispatcher.addSignBoxListener(SIGN_BOX_LISTENER_OWNER, signBoxStatusListener)
                SignBoxServiceAlertNotifier.setOnSignBoxServiceAlertListener(signBoxErrorListener)
            }
        }
    }

    /**
     * Any pending CONNECTED emission is cancelled before the group's listeners are detached, so a
     * CONNECTED scheduled before this call is never sent.
     */
    @ReactMethod
    fun unsubscribeStatusVPNChanged(currentProtocol: String) {
        delayedConnectedStatusJob?.cancel()
        delayedConnectedStatusJob = null
        when (currentProtocol) {
            "openvpn" -> {
                // The listener is removed by the owner key alone, which must match the key used
                // when it was added.
                VpnProtocolStatusDispatcher.removeOpenVpnListener(OPEN_VPN_LISTENER_OWNER)
                VpnStatus.removeStateListener(openVPNErrorListener)
            }

            "sstp" -> {
                VpnProtocolStatusDispatcher.removeSstpListener(SSTP_LISTENER_OWNER)
                SstpErrorMessageNotifier.setOnSstpErrorMessageListener(null)
            }

            "vless-ws", "reality", "ss2022", "hysteria2" -> {
                VpnProtocolStatusDispatcher.removeSignBoxListener(SIGN_BOX_LISTENER_OWNER)
                SignBoxServiceAlertNotifier.setOnSignBoxServiceAlertListener(null)
            }
        }
    }
}
