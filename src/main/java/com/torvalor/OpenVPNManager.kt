package com.torvalor

import android.app.Activity
import android.content.Intent
import android.net.VpnService
import com.facebook.react.bridge.ActivityEventListener
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableArray
import com.facebook.react.module.annotations.ReactModule
import de.blinkt.openvpn.VPNHelper
import java.io.File
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Calendar
import kotlin.io.readText
import kotlin.text.Charsets

/**
 * A React Native module that drives the VPN from JavaScript. configure must run first: it stores
 * the credentials, registers for activity results and VPN status updates, obtains VPN consent and
 * creates vpnHelper. start and stop then call vpnHelper and hold their promises, which update
 * settles when the status observer reports connected or disconnected. The split-tunnel lists are
 * passed along on every start.
 */
@ReactModule(name = OpenVPNManager.MODULE_NAME)
class OpenVPNManager(reactContext: ReactApplicationContext) :
    ReactContextBaseJavaModule(reactContext), ActivityEventListener, VPNStatusObserver {

    override fun getName(): String {
        return MODULE_NAME
    }

    private val context = reactContext;

    /**
     * onActivityResult compares against this value to pick out the result of the consent dialog.
     */
    private val REQUEST_CODE_VPN_ACTIVITY = 13
    /**
     * Each pending promise is cleared after it is settled, so it is resolved or rejected at most
     * once.
     */
    private var promiseOfConfigure: Promise? = null
    private var promiseOfStart: Promise? = null
    private var promiseOfStop: Promise? = null
    private var username: String = ""
    private var password: String = ""
    /**
     * When this is true, a connected report starts BackgroundService and stop shuts it down.
     */
    private var canAlwaysReconnectToVPN: Boolean = false;

    // Split Tunneling
    private var bypassPackages: MutableList<String> = mutableListOf()
    private var allowlistPackages: MutableList<String> = mutableListOf()
    
    private val openVpnLogic = OpenVPNLogic(reactContext)
    private var connectedDate: String? = null
    /**
     * Guards promiseOfStop, which stop sets and both stop and update clear.
     */
    private val stopPromiseLock = Any()
    private var vpnHelper: VPNHelper? = null

    override fun onActivityResult(
        activity: Activity?,
        requestCode: Int,
        resultCode: Int,
        data: Intent?
    ) {
        // Results for other request codes are left untouched.
        if (requestCode == REQUEST_CODE_VPN_ACTIVITY) {
            if (resultCode == Activity.RESULT_OK) {
                setConfigData();
                promiseOfConfigure?.resolve("configured");
            } else {
                promiseOfConfigure?.reject("error", "not configured");
            }
            promiseOfConfigure = null;
        }
    }

    override fun onNewIntent(intent: Intent?) {
    }

    override fun update(isConnected: Boolean) {
        if (isConnected) {
            // Only the first connected report sets the date, so repeated true updates keep it. A
            // disconnect resets it. The pattern gives local time with milliseconds and a numeric
            // zone offset such as +0000.
            if (connectedDate == null) {
                connectedDate = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ").format(Calendar.getInstance().time);
            }
            
            if (canAlwaysReconnectToVPN) {
                openVpnLogic.startBackgroundService()
            }
            
            // Clearing the promise means later connected reports have nothing left to resolve.
            promiseOfStart?.resolve("connected");
            promiseOfStart = null;
        } else {
            resolveStopPromiseOnce("disconnected");
            connectedDate = null;
        }
    }

    /**
     * The promise is read and cleared under the lock, so whichever of stop or update arrives first
     * resolves it and the other sees null.
     */
    private fun resolveStopPromiseOnce(value: String) {
        val stop: Promise?
        synchronized(stopPromiseLock) {
            stop = promiseOfStop
            promiseOfStop = null
        }
        // The resolve call runs outside the lock, so the lock is not held during the bridge
        // callback.
        stop?.resolve(value)
    }

    @ReactMethod
    fun resetProviderManager() {
        // Reverses the registrations made in configure. After this, status changes no longer reach
        // update, so pending start or stop promises are not settled by them.
        VPNStatusSubject.detach(this);
        this.reactApplicationContext.removeActivityEventListener(this);
    }

    @ReactMethod
    fun checkStatus() {
        // The result is sent as a STATUS_CONNECTION event instead of through a promise.
        if (openVpnLogic.isServiceConnected()) {
            EventEmitter.sendEvent("STATUS_CONNECTION", "CONNECTED");
        } else {
            EventEmitter.sendEvent("STATUS_CONNECTION", "DISCONNECTED");
        }
    }

    @ReactMethod
    fun start(promise: Promise?) {
        // update(true) resolves this later. Until configure has created vpnHelper, the start call
        // does nothing. A config file that can't be read rejects it at once.
        promiseOfStart = promise;
        val ovpnData = try {
            File(context.filesDir, "client.ovpn").readText(Charsets.UTF_8);
        } catch (e: IOException) {
            promiseOfStart = null;
            promise?.reject("error", e.message);
            return
        }
        vpnHelper?.startVPN(ovpnData, username, password, bypassPackages, allowlistPackages);
    }

    @ReactMethod
    fun stop(promise: Promise?) {
            // The promise is stored before stopVPN, so a disconnect report that arrives right away
            // can resolve it.
            synchronized(stopPromiseLock) {
                promiseOfStop = promise
            }
        
        if (this.canAlwaysReconnectToVPN) {
            openVpnLogic.stopBackgroundService();
        }
        
        vpnHelper?.stopVPN()
        
        // If the tunnel is not in the CONNECTED state, for example still CONNECTING, stop resolves
        // "disconnected" at once instead of waiting for update.
        if (openVpnLogic.isServiceConnected() == false) {
            resolveStopPromiseOnce("disconnected")
        }
    }

    @ReactMethod
    fun setServer(serverAddress: String, promise: Promise?) {
        promise?.resolve("done");
    }

    @ReactMethod
    fun getConnectedDate(promise: Promise?) {
        // Resolves null before the first connected report and after a disconnect.
        promise?.resolve(connectedDate);
    }

    @ReactMethod
    fun configure(
        username: String,
        password: String,
        canAlwaysReconnectToVPN: Boolean,
        promise: Promise?,
    ) {
        // VpnService.prepare returns null when consent is already granted. Otherwise it returns an
        // Intent for the system consent dialog.
        val intent = VpnService.prepare(this.reactApplicationContext)
        
        this.username = username;
        this.password = password;
        this.canAlwaysReconnectToVPN = canAlwaysReconnectToVPN;

        promiseOfConfigure = promise
        this.reactApplicationContext.addActivityEventListener(this);
        VPNStatusSubject.attach(this)

        if (intent != null) {
            val activity: Activity? = currentActivity
            if (activity != null) {
                // The user's answer arrives in onActivityResult, which settles promiseOfConfigure.
                activity.startActivityForResult(intent, REQUEST_CODE_VPN_ACTIVITY);
            } else {
                // No screen to ask on: settled as a declined consent is.
                promiseOfConfigure?.reject("error", "not configured");
                promiseOfConfigure = null;
            }
        } else {
            setConfigData();
            promiseOfConfigure?.resolve("configured");
            promiseOfConfigure = null;
        }
    }

    @ReactMethod
    fun setBypassList(packages: ReadableArray) {
        // Setting one list empties the other, so at most one of bypassPackages and
        // allowlistPackages is non-empty.
        bypassPackages = packages.toArrayListOfStrings().toMutableList();
        allowlistPackages = mutableListOf();
    }

    @ReactMethod
    fun setAllowList(packages: ReadableArray) {
        allowlistPackages = packages.toArrayListOfStrings().toMutableList();
        bypassPackages = mutableListOf()
    }

    @ReactMethod
    fun disableSplitTunneling() {
        allowlistPackages = mutableListOf();
        bypassPackages = mutableListOf();
    }
    
    private fun setConfigData() {
        // A new helper is created each time consent is confirmed. Any start call made before this
        // does nothing.
        vpnHelper = VPNHelper(context);
    }

    companion object {
        const val MODULE_NAME = "OpenVPNManager"
    }
}
