/*
 * Exposes to JavaScript a module that drives an SSTP VPN through `SSTPLogic`. The interface
 * matches the Sign-box module: configure, start, stop, status and split tunneling. `configure`
 * keeps the username and password in memory and passes them to `SSTPLogic.applyConfigData` only
 * once VPN consent is known to be granted. `start` and `stop` send action strings through
 * `handleService`, and their promises are settled by `update`. Server and split-tunnel settings
 * are written through `SSTPLogic` into the default `SharedPreferences` as soon as they are set.
 * When `canAlwaysReconnectToVPN` is set, a background service is started on connect and stopped on
 * `stop`.
 */
package com.torvalor

import android.app.Activity
import android.content.Intent
import android.content.SharedPreferences
import android.net.VpnService
import androidx.preference.PreferenceManager
import com.facebook.react.bridge.ActivityEventListener
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableArray
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.module.annotations.ReactModule
import java.text.SimpleDateFormat
import java.util.Calendar

@ReactModule(name = SstpVpnManager.MODULE_NAME)
class SstpVpnManager(reactContext: ReactApplicationContext) : ReactContextBaseJavaModule(reactContext), ActivityEventListener, VPNStatusObserver {

    companion object {
        const val MODULE_NAME: String = "SstpVpnManager"
        /**
         * Same value as in `SignBoxManager`. If both modules are registered, each of them handles
         * the same consent result.
         */
        const val REQUEST_CODE_VPN_ACTIVITY: Int = 13
    }

    private var promiseOfConfigure: Promise? = null
    private var promiseOfStart: Promise? = null
    private var promiseOfStop: Promise? = null
    private val stopPromiseLock = Any()
    private val sstpLogic: SSTPLogic = SSTPLogic(reactContext)
    private var connectedDate: String? = null
    /**
     * Kept from `configure` so that `onActivityResult` can apply them once consent is granted.
     */
    private var username: String = ""
    private var password: String = ""
    private var canAlwaysReconnectToVPN: Boolean = false

    private val prefs: SharedPreferences =
        PreferenceManager.getDefaultSharedPreferences(reactApplicationContext)

    override fun getName(): String = MODULE_NAME

    override fun onActivityResult(activity: Activity?, requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == REQUEST_CODE_VPN_ACTIVITY) {
            if (resultCode == Activity.RESULT_OK) {
                // The credentials are applied only after consent.
                sstpLogic.applyConfigData(username, password, prefs)
                promiseOfConfigure?.resolve("configured")
            } else {
                // Unlike the Sign-box module, a declined consent rejects the promise.
                promiseOfConfigure?.reject("error", "not configured")
            }
            promiseOfConfigure = null
        }
    }

    override fun onNewIntent(intent: Intent?) {
        // no-op
    }

    override fun update(isConnected: Boolean) {
        if (isConnected) {
            if (connectedDate == null) {
                connectedDate = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ").format(Calendar.getInstance().time)
            }

            if (canAlwaysReconnectToVPN) {
                // Runs on every connected update while the flag is set, not only on the first one.
                sstpLogic.startBackgroundService()
            }

            promiseOfStart?.resolve("connected")
            promiseOfStart = null
        } else {
            connectedDate = null
            resolveStopPromiseOnce("disconnected")
        }
    }

    private fun resolveStopPromiseOnce(value: String) {
        val promise: Promise?
        synchronized(stopPromiseLock) {
            promise = promiseOfStop
            promiseOfStop = null
        }
        promise?.resolve(value)
    }

    @ReactMethod
    fun checkStatus() {
        if (sstpLogic.isServiceConnected()) {
            EventEmitter.sendEvent("STATUS_CONNECTION", "CONNECTED")
        } else {
            EventEmitter.sendEvent("STATUS_CONNECTION", "DISCONNECTED")
        }
    }

    @ReactMethod
    fun start(promise: Promise?) {
        // No config or permission check happens here. The promise is settled only by a later
        // connected update.
        promiseOfStart = promise
        sstpLogic.handleService("com.rallerio.sstp_connect.sstp_connect.connect")
    }

    @ReactMethod
    fun configure(args: ReadableMap, promise: Promise?) {
        val prepareIntent: Intent? = VpnService.prepare(reactApplicationContext)

        // `!!` throws if either value comes back null. That happens before anything is stored or
        // registered, and the promise is left unsettled.
        username = args.getString("username")!!
        password = args.getString("password")!!
        canAlwaysReconnectToVPN = args.getBoolean("canAlwaysReconnectToVPN")

        // Registered before branching, so the consent result reaches `onActivityResult`.
        promiseOfConfigure = promise
        VPNStatusSubject.attach(this)
        reactApplicationContext.addActivityEventListener(this)

        if (prepareIntent != null) {
            val activity: Activity? = getCurrentActivity()
            if (activity != null) {
                activity.startActivityForResult(prepareIntent, REQUEST_CODE_VPN_ACTIVITY)
            } else {
                // No screen to ask on: settled as a declined consent is.
                promiseOfConfigure?.reject("error", "not configured")
                promiseOfConfigure = null
            }
        } else {
            // Consent was already given, so the credentials are applied at once.
            sstpLogic.applyConfigData(username, password, prefs)
            promiseOfConfigure?.resolve("configured")
            promiseOfConfigure = null
        }
    }

    @ReactMethod
    fun stop(promise: Promise?) {
        synchronized(stopPromiseLock) {
            promiseOfStop = promise
        }
        // Uses the flag from the last `configure` call.
        if (canAlwaysReconnectToVPN) {
            sstpLogic.stopBackgroundService()
        }
        sstpLogic.handleService("com.rallerio.sstp_connect.sstp_connect.disconnect")

        // The state is checked after the disconnect is sent. If it is already down, the promise
        // resolves here; otherwise it waits for `update`. `resolveStopPromiseOnce` makes sure only
        // one of the two settles it.
        if (!sstpLogic.isServiceConnected()) {
            connectedDate = null
            resolveStopPromiseOnce("disconnected")
        }
    }

    @ReactMethod
    fun resetProviderManager() {
        VPNStatusSubject.detach(this)
        reactApplicationContext.removeActivityEventListener(this)
    }

    @ReactMethod
    fun disableSplitTunneling() {
        // Shown calls pass the allow-list set first and the bypass set second. Two empty sets
        // clear both.
        sstpLogic.applyAppBasedRules(prefs, emptySet(), emptySet())
    }

    @ReactMethod
    fun setBypassList(packages: ReadableArray) {
        sstpLogic.applyAppBasedRules(prefs, emptySet(), getStringSet(packages))
    }

    @ReactMethod
    fun setAllowList(packages: ReadableArray) {
        sstpLogic.applyAppBasedRules(prefs, getStringSet(packages), emptySet())
    }

    @ReactMethod
    fun getConnectedDate(promise: Promise?) {
        promise?.resolve(connectedDate)
    }

    @ReactMethod
    fun setServer(hostname: String, port: String) {
        sstpLogic.applyServer(hostname, port, prefs)
    }
}
