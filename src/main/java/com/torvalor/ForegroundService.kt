/*
 * Listens for VPN status broadcasts and tries to bring the tunnel back up after it fails or drops.
 * onReceive reads the status extra, keeps the last non-empty value in lastStatus, and on an error
 * or disconnect calls handleNetworkChange. That path fetches the StorageGetter singleton on first
 * use. It stops unless the active network has a Wi-Fi, cellular or Ethernet transport with
 * internet and is not itself a VPN. It then picks OpenVPNLogic or SSTPLogic by
 * BackgroundService.currentProtocol and passes in credentials, server data and split-tunnelling
 * lists read from storage. Exceptions are caught and ignored at each level, so a broadcast never
 * throws out of the receiver.
 */
package com.torvalor

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities

/**
 * Ресивер статусов VPN.
 * При ошибке или отключении VPN переподключается, если сеть доступна.
 */
class ForegroundService : BroadcastReceiver() {
    /**
     * Fetched on the first reconnect attempt. Both reconnect-data builders read through it and
     * return null while it is still null.
     */
    private var storageGetter: StorageGetter? = null
    /**
     * Kept across broadcasts handled by this instance, so a broadcast with an empty status does
     * not clear an earlier error.
     */
    private var lastStatus: String = ""

    override fun onReceive(context: Context?, intent: Intent?) {
        if (context == null || intent == null) {
            return
        }

        try {
            // A missing extra is read as the empty string, which is not stored and by itself
            // matches neither trigger.
            val status = intent.getStringExtra(BackgroundService.EXTRA_VPN_STATUS) ?: ""
            
            // Сохраняем последний непустой статус
            if (status.isNotEmpty()) {
                lastStatus = status
            }

            // Переподключаемся при ошибке или отключении VPN
            if (lastStatus == "error" || status == "disconnected") {
                // The two checks use different values. After "error", a later broadcast with an
                // empty status still sees lastStatus == "error" and retries. A "connected" status
                // overwrites it and stops the retries. "disconnected" only counts on the broadcast
                // that carries it.
                handleNetworkChange(context)
            }
        } catch (e: Exception) {
            // Ошибки игнорируются
        }
    }

    private fun handleNetworkChange(context: Context) {
        // The lookup has to happen before the data builders below run, or they return null and the
        // reconnect is skipped.
        if (storageGetter == null) {
            storageGetter = StorageGetter.getInstance()
        }

        // Проверяем доступность сети
        val isNetworkAvailable = isNetworkAvailable(context)
        // With no usable underlying link a reconnect cannot succeed, so nothing is attempted.
        if (!isNetworkAvailable) {
            return
        }

        // Проверяем, активен ли VPN транспорт
        val isVpnActive = isVpnActive(context)
        // If the active network already has the VPN transport, the tunnel is taken as up and no
        // reconnect starts.
        if (isVpnActive) {
            return
        }

        // Переподключаемся в зависимости от текущего протокола
        val protocol = BackgroundService.currentProtocol
        // Only "openvpn" and "sstp" start a reconnect here. The listed protocols and any other
        // value fall through with no action.
        when (protocol) {
            "ss2022", "hysteria2", "vless-ws", "reality" -> {
                // Для этих протоколов переподключение здесь не выполняется
            }
            "openvpn" -> {
                // A new OpenVPNLogic is built for each attempt. With no stored credentials the
                // data is null and reconnectToVPN is not called.
                val openVpnLogic = OpenVPNLogic(context)
                val reconnectData = getOpenVPNReconnectData()
                reconnectData?.let {
                    openVpnLogic.reconnectToVPN(
                        it.username,
                        it.password,
                        it.bypassPackages,
                        it.allowlistPackages
                    )
                }
            }
            "sstp" -> {
                // SSTP also needs the last configured server, so missing auth or server data skips
                // the call.
                val sstpLogic = SSTPLogic(context)
                val reconnectData = getSSTPReconnectData()
                reconnectData?.let {
                    sstpLogic.reconnectToVPN(
                        it.username, it.password, it.port, it.hostname,
                        it.bypassPackages, it.allowlistPackages
                    )
                }
            }
        }
    }

    /**
     * Returns true only when the active network has a Wi-Fi, cellular or Ethernet transport and
     * the internet capability. A missing service, network or capability set, or any exception,
     * gives false.
     */
    private fun isNetworkAvailable(context: Context): Boolean {
        return try {
            val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
            if (connectivityManager == null) {
                return false
            }

            val activeNetwork = connectivityManager.activeNetwork
            if (activeNetwork == null) {
                return false
            }

            val networkCapabilities = connectivityManager.getNetworkCapabilities(activeNetwork)
            if (networkCapabilities == null) {
                return false
            }

            // Проверяем транспорт и интернет-соединение
            val hasTransport = networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ||
                    networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) ||
                    networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)

            val hasInternet = networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)

            // For example, Wi-Fi without NET_CAPABILITY_INTERNET gives true && false, so no
            // reconnect follows.
            hasTransport && hasInternet
        } catch (e: Exception) {
            false
        }
    }

    /**
     * Checks only the active network. A null lookup or an exception counts as no VPN, which lets
     * the reconnect go ahead.
     */
    private fun isVpnActive(context: Context): Boolean {
        return try {
            val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
            if (connectivityManager == null) {
                return false
            }

            val activeNetwork = connectivityManager.activeNetwork
            if (activeNetwork == null) {
                return false
            }

            val networkCapabilities = connectivityManager.getNetworkCapabilities(activeNetwork)
            if (networkCapabilities == null) {
                return false
            }

            // Проверяем, является ли активный транспорт VPN
            networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN)
        } catch (e: Exception) {
            false
        }
    }

    /**
     * Null when storageGetter is unset, no protocol auth is stored, or a read throws. Missing
     * split-tunnelling settings become two empty lists, so reconnectToVPN still gets non-null
     * lists.
     */
    private fun getOpenVPNReconnectData(): OpenVpnReconnectData? {
        return try {
            storageGetter?.getProtocolAuth()?.let { protocolAuth ->
                val splitTunneling = storageGetter?.resolveSplitTunnelingPackages()
                    ?: StorageGetter.SplitTunnelingPackages(emptyList(), emptyList())
                OpenVpnReconnectData(
                    username = protocolAuth.username,
                    password = protocolAuth.password,
                    bypassPackages = splitTunneling.bypassPackages,
                    allowlistPackages = splitTunneling.allowlistPackages
                )
            }
        } catch (e: Exception) {
            null
        }
    }

    /**
     * The early returns make both auth and server data required. The port stays the String taken
     * from the server data.
     */
    private fun getSSTPReconnectData(): SstpReconnectData? {
        return try {
            val protocolAuth = storageGetter?.getProtocolAuth() ?: return null
            val serverData = storageGetter?.getLastConfiguredServerData() ?: return null
            val splitTunneling = storageGetter?.resolveSplitTunnelingPackages()
                ?: StorageGetter.SplitTunnelingPackages(emptyList(), emptyList())
            SstpReconnectData(
                username = protocolAuth.username,
                password = protocolAuth.password,
                hostname = serverData.hostname,
                port = serverData.port,
                bypassPackages = splitTunneling.bypassPackages,
                allowlistPackages = splitTunneling.allowlistPackages
            )
        } catch (e: Exception) {
            null
        }
    }

    private data class SignBoxReconnectData(
        val configContent: String,
        val bypassPackages: List<String>,
        val allowlistPackages: List<String>
    )

    /**
     * Arguments for OpenVPNLogic.reconnectToVPN, taken apart by handleNetworkChange in the order
     * that call expects.
     */
    private data class OpenVpnReconnectData(
        val username: String,
        val password: String,
        val bypassPackages: List<String>,
        val allowlistPackages: List<String>
    )

    /**
     * Filled by name in getSSTPReconnectData. handleNetworkChange passes port ahead of hostname,
     * so the field order here does not decide the call order.
     */
    private data class SstpReconnectData(
        val username: String,
        val password: String,
        val hostname: String,
        val port: String,
        val bypassPackages: List<String>,
        val allowlistPackages: List<String>
    )
}
