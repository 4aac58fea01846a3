/*
 * Exposes to JavaScript a module that configures, starts and stops `SignBoxVpnService` with a
 * config text and per-app split-tunnel lists. `configure` checks the config with
 * `Libbox.checkConfig`, stores it and, if needed, asks the user for VPN consent; `start` and
 * `stop` then send intents to the service. `configure` must run first, because it stores the
 * config and registers this object as the status observer and activity listener. Each call parks
 * its promise in a field. That promise is settled later by `update` (connection status) or
 * `onActivityResult` (consent result), or at once when nothing is left to wait for.
 */
package com.torvalor

import android.app.Activity
import android.content.Intent
import android.net.VpnService
import android.os.Build
import com.facebook.react.bridge.ActivityEventListener
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableArray
import com.facebook.react.module.annotations.ReactModule
import io.nekohasekai.libbox.Libbox
import java.text.SimpleDateFormat
import java.util.Calendar

@ReactModule(name = SignBoxManager.MODULE_NAME)
class SignBoxManager(reactContext: ReactApplicationContext) :
    ReactContextBaseJavaModule(reactContext),
    ActivityEventListener,
    VPNStatusObserver {
    companion object {
        const val MODULE_NAME = "SignBoxManager"
    }

    /**
     * Only results carrying this request code are handled in `onActivityResult`; all others are
     * ignored.
     */
    private val REQUEST_CODE_VPN_ACTIVITY = 13
    /**
     * Each pending field holds one caller. A second call before settlement replaces the earlier
     * promise, and this code never settles that earlier one.
     */
    private var promiseOfConfigure: Promise? = null
    private var promiseOfStart: Promise? = null
    private var promiseOfStop: Promise? = null
    /**
     * Guards `promiseOfStop`, so that `stop` and `update` take and settle a stop promise exactly
     * once between them.
     */
    private val stopPromiseLock = Any()
    private val context: ReactApplicationContext = reactContext
    /**
     * Set on the first connected update and cleared on disconnect, so repeated connected updates
     * keep the first timestamp.
     */
    private var connectedDate: String? = null
    /**
     * Stays empty until `configure` runs. `start` rejects while it is blank.
     */
    private var configContent = ""
    private var canAlwaysReconnectToVPN = false
    private var bypassPackages: List<String> = emptyList()
    private var allowlistPackages: List<String> = emptyList()

    private val storageGetter: StorageGetter = StorageGetter.getInstance()

    override fun getName(): String = MODULE_NAME

    override fun update(isConnected: Boolean) {
        if (isConnected) {
            if (connectedDate == null) {
                // The pattern gives local time with milliseconds and a numeric zone offset such as
                // +0100.
                connectedDate = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ").format(Calendar.getInstance().time)
            }
            promiseOfStart?.resolve("connected")
            promiseOfStart = null
        } else {
            connectedDate = null
            resolveStopPromiseOnce("disconnected")
        }
    }

    /**
     * The promise is taken and cleared under the lock but resolved outside it. Whichever caller
     * gets there first settles it, and the other finds null.
     */
    private fun resolveStopPromiseOnce(value: String) {
        val promise: Promise?
        synchronized(stopPromiseLock) {
            promise = promiseOfStop
            promiseOfStop = null
        }
        promise?.resolve(value)
    }

    override fun onActivityResult(
        activity: Activity?,
        requestCode: Int,
        resultCode: Int,
        data: Intent?,
    ) {
        if (requestCode == REQUEST_CODE_VPN_ACTIVITY) {
            if (resultCode == Activity.RESULT_OK) {
                promiseOfConfigure?.resolve("configured")
            } else {
                // A declined consent resolves with "not configured" instead of rejecting.
                promiseOfConfigure?.resolve("not configured")
            }
            promiseOfConfigure = null
        }
    }

    override fun onNewIntent(intent: Intent?) {
    }

    @ReactMethod
    fun checkStatus() {
        // The state is reported through a `STATUS_CONNECTION` event, not a return value.
        val isVpnServiceRunning = isServiceRunning(context, SignBoxVpnService::class.java)
        if (isVpnServiceRunning) {
            EventEmitter.sendEvent("STATUS_CONNECTION", "CONNECTED")
        } else {
            EventEmitter.sendEvent("STATUS_CONNECTION", "DISCONNECTED")
        }
    }

    @ReactMethod
    fun start(promise: Promise?) {
        // `isBlank` also rejects a config that is only whitespace.
        if (configContent.isBlank()) {
            promise?.reject("error", "Sign-box config is empty")
            return
        }

        // A non-null intent means consent is still missing. `start` only rejects here; asking for
        // consent is left to `configure`.
        val prepareIntent = VpnService.prepare(reactApplicationContext)
        if (prepareIntent != null) {
            promise?.reject("error", "VPN permission is not granted")
            return
        }

        // The promise is stored before the service starts, so a connected update can find it and
        // resolve it.
        promiseOfStart = promise
        val intent = Intent(reactApplicationContext, SignBoxVpnService::class.java)
        intent.action = SignBoxVpnService.ACTION_START
        intent.putExtra("configContent", configContent)
        intent.putExtra("canAlwaysReconnectToVPN", canAlwaysReconnectToVPN)
        // The lists are copied into `ArrayList` because `putStringArrayListExtra` takes that type.
        // The split-tunnel settings therefore take effect only at the next `start`.
        intent.putStringArrayListExtra("bypassPackages", ArrayList(bypassPackages))
        intent.putStringArrayListExtra("allowlistPackages", ArrayList(allowlistPackages))
        try {
            // From Android O on, services are started with `startForegroundService`.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                reactApplicationContext.startForegroundService(intent)
            } else {
                reactApplicationContext.startService(intent)
            }
        } catch (e: Exception) {
            // The field is cleared so that a later connected update cannot resolve a promise that
            // was already rejected.
            promiseOfStart = null
            promise?.reject("error", e.localizedMessage ?: "Unable to start Sign-box VPN")
        }
    }

    @ReactMethod
    fun stop(promise: Promise?) {
        // The running check is read before the stop intent is sent. It decides whether to wait for
        // `update` or to settle at once.
        val wasRunning = isServiceRunning(context, SignBoxVpnService::class.java)
        synchronized(stopPromiseLock) {
            // The promise is stored before the intent goes out, so a disconnect update that
            // arrives quickly still finds it.
            promiseOfStop = promise
        }

        val intent = Intent(reactApplicationContext, SignBoxVpnService::class.java)
        intent.action = SignBoxVpnService.ACTION_STOP
        if (wasRunning) {
            try {
                reactApplicationContext.startService(intent)
            } catch (e: Exception) {
                synchronized(stopPromiseLock) {
                    promiseOfStop = null
                }
                promise?.reject("error", e.localizedMessage ?: "Unable to stop Sign-box VPN")
                return
            }
        }
        if (!wasRunning) {
            connectedDate = null
            // When the service was not running, `stop` resolves "disconnected" at once instead of
            // waiting for an update.
            resolveStopPromiseOnce("disconnected")
        }
    }

    @ReactMethod
    fun setServer(hostname: String, port: String, promise: Promise?) {
        promise?.resolve("done")
    }

    @ReactMethod
    fun getConnectedDate(promise: Promise?) {
        promise?.resolve(connectedDate)
    }

    @ReactMethod
    fun resetProviderManager() {
        // Undoes both registrations made in `configure`.
        VPNStatusSubject.detach(this)
        reactApplicationContext.removeActivityEventListener(this)
    }

    @ReactMethod
    fun setBypassList(packages: ReadableArray) {
        // Setting one list empties the other, so bypass mode and allow-list mode are never both
        // active.
        bypassPackages = packages.toArrayListOfStrings()
        allowlistPackages = emptyList()
    }

    @ReactMethod
    fun setAllowList(packages: ReadableArray) {
        allowlistPackages = packages.toArrayListOfStrings()
        bypassPackages = emptyList()
    }

    @ReactMethod
    fun disableSplitTunneling() {
        bypassPackages = emptyList()
        allowlistPackages = emptyList()
    }

    @ReactMethod
    fun configure(configContent: String, canAlwaysReconnectToVPN: Boolean, promise: Promise?) {
        this.configContent = configContent
        this.canAlwaysReconnectToVPN = canAlwaysReconnectToVPN
        try {
            VPNStatusSubject.attach(this)
            context.addActivityEventListener(this)
            // Throws for an invalid config. The catch below logs the error and rejects the
            // promise.
            Libbox.checkConfig(configContent)
        } catch (e: Exception) {
            val currentProtocol = storageGetter.getCurrentProtocol()
            val errorMessage = e.localizedMessage ?: "Invalid Sign-box configuration"
            // The log line is prefixed with the stored current protocol and tagged `VPN_PROTOCOL`.
            LogFileLogic.error("[$currentProtocol] > ${e}", "VPN_PROTOCOL")
            promise?.reject("error", errorMessage)
            return
        }

        val prepareIntent: Intent? = VpnService.prepare(reactApplicationContext)
        // Stored before branching, so `onActivityResult` can settle it after the consent screen.
        promiseOfConfigure = promise
        if (prepareIntent != null) {
            val activity: Activity? = currentActivity
            if (activity != null) {
                activity.startActivityForResult(prepareIntent, REQUEST_CODE_VPN_ACTIVITY)
            } else {
                // No screen to ask on: settled as a declined consent is.
                promiseOfConfigure?.resolve("not configured")
                promiseOfConfigure = null
            }
        } else {
            promiseOfConfigure?.resolve("configured")
            promiseOfConfigure = null
        }
    }
}
