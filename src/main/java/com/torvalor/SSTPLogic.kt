/*
 * Configures and drives an SSTP VPN tunnel and a companion background service from app code.
 * reconnectToVPN writes credentials, TLS settings, server address and per-app routing rules into
 * the shared preferences through the apply methods, then sends SstpVpnService a connect or
 * disconnect intent through handleService. Connection state is read back from the same preferences
 * together with a running-service check, so the preference writes must happen before the intent is
 * sent.
 */
package com.torvalor

import android.content.Context
import android.content.Intent
import android.net.VpnService
import android.os.Build
import androidx.preference.PreferenceManager
import com.rallerio.sstp_connect.sstp_connect.preference.OscPrefKey
import com.rallerio.sstp_connect.sstp_connect.preference.accessor.setBooleanPrefValue
import com.rallerio.sstp_connect.sstp_connect.preference.accessor.setIntPrefValue
import com.rallerio.sstp_connect.sstp_connect.preference.accessor.setSetPrefValue
import com.rallerio.sstp_connect.sstp_connect.preference.accessor.setStringPrefValue
import com.rallerio.sstp_connect.sstp_connect.service.SstpVpnService
import android.content.SharedPreferences

/**
 * Bridges the app to SstpVpnService by writing its preferences and sending it intents. All reads
 * and writes go to the default shared preferences of the given context.
 */
class SSTPLogic(private val context: Context) {

    /**
     * Reports a live tunnel only when three things hold together: the service is running,
     * ROOT_STATE is true, and HOME_STATUS is non-blank. Any exception while reading yields false.
     */
    fun isServiceConnected(): Boolean {
        return try {
            val sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context)
            val isConnected =
                sharedPreferences.getBoolean("ROOT_STATE", false)
            val homeStatus =
                sharedPreferences.getString("HOME_STATUS", "")
            val isHomeStatusEmpty = homeStatus.isNullOrBlank()
            val serviceRunning = isServiceRunning(
                    context,
                    SstpVpnService::class.java
            )
            return serviceRunning && isConnected && !isHomeStatusEmpty
        } catch (e: Exception) {
            false
        }
    }

    /**
     * The connect action is started as a foreground service on API 26 and above. Every other
     * action, and connect on older releases, goes through startService. For example, disconnect on
     * API 30 uses startService.
     */
    fun handleService(action: String) {
        val serviceIntent = Intent(context, SstpVpnService::class.java)
                .setAction(action)
        if ((action == "com.rallerio.sstp_connect.sstp_connect.connect") && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)) {
            context.startForegroundService(serviceIntent)
        } else {
            context.startService(serviceIntent)
        }
    }

    /**
     * Running state and ROOT_STATE are sampled before any preference is written, so the toggle
     * decision reflects the state before this call. If port is not a valid Int, applyServer throws
     * NumberFormatException and no intent is sent. By then the username and password have already
     * been stored.
     */
    fun reconnectToVPN(username:String , password:String, port:String, hostname:String, bypassPackages:List<String>, allowlistPackages:List<String>) {
        val sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context)

        val isServiceRunning = isServiceRunning(
            context,
            SstpVpnService::class.java
        )
        val isConnected =
            sharedPreferences.getBoolean("ROOT_STATE", false)

        applyConfigData(username, password, sharedPreferences)
        applyServer(hostname, port, sharedPreferences)
        applyAppBasedRules(sharedPreferences, allowlistPackages.toSet(), bypassPackages.toSet())


        VpnService.prepare(context)

        // Toggles the tunnel: connects when idle, otherwise disconnects
        if (isServiceRunning || isConnected) handleService("com.rallerio.sstp_connect.sstp_connect.disconnect")
        else handleService("com.rallerio.sstp_connect.sstp_connect.connect")

    }

    /**
     * The allowlist takes precedence: if both sets are non-empty, only the allowlist is stored and
     * the bypass set is cleared. For example, allow {a} with bypass {b} stores allowed {a} and
     * bypass {}. With both sets empty, app-based routing is switched off and both stored sets are
     * cleared. The list that is not in use is always emptied, so stale entries from a previous
     * call never remain.
     */
    fun applyAppBasedRules(sharedPreferences: SharedPreferences, allowlistPackages: Set<String>, bypassPackages: Set<String>) {
        if (allowlistPackages.isNotEmpty()) {
            setBooleanPrefValue(true, OscPrefKey.ROUTE_DO_ENABLE_APP_BASED_RULE, sharedPreferences)
            setSetPrefValue(allowlistPackages, OscPrefKey.ROUTE_ALLOWED_APPS, sharedPreferences)
            setSetPrefValue(emptySet(), OscPrefKey.ROUTE_BYPASS_APPS, sharedPreferences)
        } else if (bypassPackages.isNotEmpty()) {
            setBooleanPrefValue(true, OscPrefKey.ROUTE_DO_ENABLE_APP_BASED_RULE, sharedPreferences)
            setSetPrefValue(emptySet(), OscPrefKey.ROUTE_ALLOWED_APPS, sharedPreferences)
            setSetPrefValue(bypassPackages, OscPrefKey.ROUTE_BYPASS_APPS, sharedPreferences)
        } else {
            setBooleanPrefValue(false, OscPrefKey.ROUTE_DO_ENABLE_APP_BASED_RULE, sharedPreferences)
            setSetPrefValue(emptySet(), OscPrefKey.ROUTE_ALLOWED_APPS, sharedPreferences)
            setSetPrefValue(emptySet(), OscPrefKey.ROUTE_BYPASS_APPS, sharedPreferences)
        }

    }

    /**
     * Turns on suite selection and verification, and limits the selectable suites to one TLS 1.3
     * suite, replacing any previously stored suite set.
     */
    fun applyConfigData(username: String, password: String, sharedPreferences: SharedPreferences) {
        setBooleanPrefValue(true, OscPrefKey.SSL_DO_SELECT_SUITES, sharedPreferences)
        setBooleanPrefValue(true, OscPrefKey.SSL_DO_VERIFY, sharedPreferences)

        setSetPrefValue(setOf("TLS_AES_256_GCM_SHA384"), OscPrefKey.SSL_SUITES, sharedPreferences)

        setStringPrefValue(username, OscPrefKey.HOME_USERNAME, sharedPreferences)
        setStringPrefValue(password, OscPrefKey.HOME_PASSWORD, sharedPreferences)
    }

    fun applyServer(hostname:String, port:String, sharedPreferences: SharedPreferences) {
        setStringPrefValue(hostname, OscPrefKey.HOME_HOSTNAME, sharedPreferences)
        // toInt throws NumberFormatException for input such as an empty string or "443a", before
        // the port is written.
        setIntPrefValue(port.toInt(), OscPrefKey.SSL_PORT, sharedPreferences)
    }

    /**
     * Does nothing if BackgroundService is already running. Otherwise it starts it as a foreground
     * service on API 26 and above.
     */
    fun startBackgroundService() {
        val serviceIntent = Intent(context, BackgroundService::class.java)

        val isServiceRunning = isServiceRunning(
            context,
             BackgroundService::class.java
        )

        if (!isServiceRunning) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.startForegroundService(serviceIntent)

            } else {
                context.startService(serviceIntent)
            }
        }
    }

    /**
     * Calls stopService only when BackgroundService is running. Otherwise it returns without
     * sending an intent.
     */
    fun stopBackgroundService() {
        val isServiceRunning = com.torvalor.isServiceRunning(
            context,
            BackgroundService::class.java
        )

        if (!isServiceRunning) {
            return
        }
        else {
            val serviceIntent = Intent(context, BackgroundService::class.java)
            context.stopService(serviceIntent)
        }
    }

}
