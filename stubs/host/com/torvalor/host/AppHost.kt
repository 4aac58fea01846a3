// Host part (test scope): what Android and React Native do around the app on a phone, and no more.
// It runs the started services, delivers intents, broadcasts and the main looper's work, gives the
// modules to their callers the way React Native creates them, and hands out their events.
package com.torvalor.host

import android.app.Activity
import android.app.ActivityManager
import android.app.Service
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.VpnService
import android.os.Looper
import com.facebook.react.BaseReactPackage
import com.facebook.react.ReactNativeHost
import com.facebook.react.ReactPackage
import com.facebook.react.bridge.BridgeReactContext
import com.facebook.react.bridge.CatalystInstance
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReadableArray
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.bridge.queue.MessageQueueThread
import com.facebook.react.bridge.queue.ReactQueueConfiguration
import com.facebook.react.modules.core.DeviceEventManagerModule
import com.torvalor.AsyncStorageDatabaseHelper
import com.torvalor.MainApplication
import java.io.File
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import org.mockito.Mockito
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowVpnService

class AppHost(private val log: (String) -> Unit = {}) {
    val app = RuntimeEnvironment.getApplication() as MainApplication
    val context = BridgeReactContext(app)
    val events = CopyOnWriteArrayList<Pair<String, Any?>>()
    val activity: Activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    private val services = LinkedHashMap<String, ServiceController<out Service>>()
    private var startId = 0

    /** The modules as React Native creates them from MainReactNativeHost's packages, by name. */
    val modules: Map<String, NativeModule>

    init {
        val emitter = Mockito.mock(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java) {
            if (it.method.name == "emit") {
                events += it.getArgument<String>(0) to it.getArgument<Any?>(1)
                log("event ${it.getArgument<String>(0)}: ${toJson(it.getArgument(1))}")
            }
            null
        }
        val queue = Mockito.mock(MessageQueueThread::class.java)
        val queues = Mockito.mock(ReactQueueConfiguration::class.java) { queue }
        val catalyst = Mockito.mock(CatalystInstance::class.java) {
            when (it.method.name) {
                "getJSModule" -> emitter
                "getReactQueueConfiguration" -> queues
                else -> Mockito.RETURNS_DEFAULTS.answer(it)
            }
        }
        context.initializeWithInstance(catalyst)
        context.onHostResume(activity)
        ShadowVpnService.setPrepareResult(null)
        val getPackages = ReactNativeHost::class.java.getDeclaredMethod("getPackages").apply { isAccessible = true }
        @Suppress("UNCHECKED_CAST")
        val packages = getPackages.invoke(app.reactNativeHost) as List<ReactPackage>
        // React Native makes a BaseReactPackage's modules lazily, when JavaScript asks for one by name.
        modules = packages.filterNot { it is BaseReactPackage }.flatMap { it.createNativeModules(context) }.associateBy { it.name }
    }

    @Suppress("UNCHECKED_CAST")
    fun <T> module(name: String): T = modules.getValue(name) as T

    /**
     * Runs what is due on the main looper a task at a time, with Android's part for services after
     * each, as a service that stops itself leaves the running list at once on a phone.
     */
    fun pump() {
        val looper = shadowOf(Looper.getMainLooper())
        do {
            val shadowApp = shadowOf(app)
            generateSequence { shadowApp.nextStartedService }.forEach { startService(it) }
            generateSequence { shadowApp.nextStoppedService }.forEach { stopService(it.component!!.className) }
            services.filterValues { shadowOf(it.get()).isStoppedBySelf }.keys.forEach { stopService(it) }
            val due = !looper.isIdle
            if (due) looper.runOneTask()
        } while (due)
    }

    /** Lets the clock run on by the given time, then what became due. */
    fun passTime(millis: Long) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))
        pump()
    }

    /** Android lists a service as running from its start, and calls it without running the looper. */
    private fun startService(intent: Intent) {
        val name = intent.component!!.className
        val controller = services[name] ?: run {
            listRunning(name, true)
            log("service started: ${name.substringAfterLast('.')}")
            Robolectric.buildService(Class.forName(name) as Class<out Service>, intent).create().also { services[name] = it }
        }
        controller.get().onStartCommand(intent, 0, ++startId)
        foregroundNotification(name)?.let { log("notification: ${it.extras.getString("android.title")} - ${it.extras.getString("android.text")}${it.actions.orEmpty().map { a -> " [${a.title}]" }.joinToString("")}") }
    }

    private fun stopService(name: String) {
        val controller = services.remove(name) ?: return
        listRunning(name, false)
        controller.destroy()
        log("service stopped: ${name.substringAfterLast('.')}")
    }

    private val runningServices = mutableListOf<ActivityManager.RunningServiceInfo>()

    private fun listRunning(name: String, running: Boolean) {
        runningServices.removeAll { it.service.className == name }
        if (running) runningServices += ActivityManager.RunningServiceInfo().apply { service = ComponentName(app, name) }
        shadowOf(app.getSystemService(ActivityManager::class.java)).setServices(runningServices.toList())
    }

    fun isRunning(cls: Class<*>) = services.containsKey(cls.name)

    /** Stops the services still running, as Android does when the app's process ends. */
    fun close() = services.keys.toList().forEach { stopService(it) }

    fun foregroundNotification(name: String) =
        services[name]?.let { shadowOf(it.get()) }?.takeUnless { it.isForegroundStopped }?.lastForegroundNotification

    /** Taps the action of that title on a service's foreground notification. */
    fun tap(title: String) {
        services.keys.toList().firstNotNullOf { name -> foregroundNotification(name)?.actions?.firstOrNull { it.title == title } }
            .actionIntent.send()
        pump()
    }

    /** The VPN consent: already given, or asked when a module configures. */
    fun consent(granted: Boolean) = ShadowVpnService.setPrepareResult(if (granted) null else Intent("android.net.vpn.PREPARE"))

    /** The consent dialog's answer, delivered as Android does to the modules' activity listeners. */
    fun activityResult(ok: Boolean) {
        if (ok) consent(true)
        context.onActivityResult(activity, 13, if (ok) Activity.RESULT_OK else Activity.RESULT_CANCELED, null)
        pump()
    }

    /** A row of AsyncStorage's database, as the JavaScript side's persisted state writes it. */
    fun storage(key: String, value: String) {
        AsyncStorageDatabaseHelper(app).writableDatabase.use {
            it.execSQL("INSERT OR REPLACE INTO catalystLocalStorage (key, value) VALUES (?, ?)", arrayOf(key, value))
        }
    }

    fun file(name: String, text: String) = File(app.filesDir, name).writeText(text)

    /** Installs a launcher app on the device. */
    fun installApp(packageName: String, label: String, version: String) {
        val packageManager = shadowOf(app.packageManager)
        val appInfo = ApplicationInfo().apply { this.packageName = packageName; nonLocalizedLabel = label }
        packageManager.installPackage(PackageInfo().apply { this.packageName = packageName; versionName = version; applicationInfo = appInfo })
        val activity = ComponentName(packageName, "$packageName.Main")
        packageManager.addActivityIfNotPresent(activity)
        packageManager.addIntentFilterForActivity(activity, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
    }

    /** The device's active network: "wifi", "cellular", "vpn" (a VPN over Wi-Fi) or "none". */
    fun network(kind: String) {
        val connectivityManager = app.getSystemService(ConnectivityManager::class.java)!!
        val transports = mapOf(
            "wifi" to listOf(NetworkCapabilities.TRANSPORT_WIFI),
            "cellular" to listOf(NetworkCapabilities.TRANSPORT_CELLULAR),
            "vpn" to listOf(NetworkCapabilities.TRANSPORT_WIFI, NetworkCapabilities.TRANSPORT_VPN)
        )[kind].orEmpty()
        shadowOf(connectivityManager).setDefaultNetworkActive(transports.isNotEmpty())
        val network = connectivityManager.activeNetwork ?: return
        shadowOf(connectivityManager).setNetworkCapabilities(network, ShadowNetworkCapabilities.newInstance().also { capabilities ->
            transports.forEach { shadowOf(capabilities).addTransportType(it) }
            shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        })
    }

    /** A promise as React Native hands one to a method; it records how it was settled. */
    fun promise(): HostPromise = HostPromise()

    /** Runs the app's work, its clock keeping pace, until the promise is settled or the bound has passed. */
    fun await(promise: HostPromise, seconds: Long = 15): HostPromise {
        val end = System.currentTimeMillis() + seconds * 1000
        while (!promise.settled && System.currentTimeMillis() < end) {
            Thread.sleep(10)
            passTime(10)
        }
        return promise
    }
}

class HostPromise {
    @Volatile var settled = false
    @Volatile var rejected = false
    @Volatile var value: Any? = null
    @Volatile var code: String? = null
    @Volatile var message: String? = null

    val promise: Promise = Mockito.mock(Promise::class.java) { call ->
        if (!settled) {
            if (call.method.name == "resolve") value = call.getArgument(0) else {
                val strings = call.arguments.filterIsInstance<String>()
                code = strings.firstOrNull()
                message = strings.getOrNull(1) ?: call.arguments.filterIsInstance<Throwable>().firstOrNull()?.message
                rejected = true
            }
            settled = true
        }
        null
    }

    override fun toString() = if (!settled) "pending" else if (rejected) "rejected: $code: $message" else "resolved: ${toJson(value)}"
}

/** A value as JavaScript receives it, written as JSON, long strings such as icons shortened. */
fun toJson(value: Any?): JsonElement = when (value) {
    null -> JsonNull
    is ReadableMap -> toJson(value.toHashMap())
    is ReadableArray -> toJson(value.toArrayList())
    is Map<*, *> -> JsonObject(value.entries.associate { it.key.toString() to toJson(it.value) })
    is List<*> -> JsonArray(value.map { toJson(it) })
    is Number -> JsonPrimitive(value)
    is Boolean -> JsonPrimitive(value)
    else -> JsonPrimitive(value.toString().let { if (it.length > 400) it.take(400) + "..." else it })
}
