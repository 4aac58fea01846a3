// Host part (test scope): what React Native's JNI and the device give the app, as Robolectric
// shadows. Arguments' native maps can't load on the JVM, so it hands out JavaOnlyMap and
// JavaOnlyArray; VpnService.Builder stands for the device's tunnel.
package com.torvalor.host

import android.net.VpnService
import android.os.ParcelFileDescriptor
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.JavaOnlyArray
import com.facebook.react.bridge.JavaOnlyMap
import com.facebook.react.bridge.WritableArray
import com.facebook.react.bridge.WritableMap
import java.io.File
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject

@Implements(Arguments::class)
class ShadowArguments {
    companion object {
        @JvmStatic
        @Implementation
        fun createMap(): WritableMap = JavaOnlyMap()

        @JvmStatic
        @Implementation
        fun createArray(): WritableArray = JavaOnlyArray()
    }
}

/**
 * Keeps the apps the tunnel was given; establish() opens a descriptor that stands for the tunnel.
 */
@Implements(VpnService.Builder::class)
class ShadowVpnServiceBuilder {
    @RealObject
    private lateinit var builder: VpnService.Builder
    val allowedApplications = mutableListOf<String>()
    val disallowedApplications = mutableListOf<String>()

    companion object {
        /** The builder whose tunnel was established last. */
        var established: ShadowVpnServiceBuilder? = null
    }

    @Implementation
    fun addAddress(address: String, prefixLength: Int): VpnService.Builder = builder

    @Implementation
    fun addRoute(address: String, prefixLength: Int): VpnService.Builder = builder

    @Implementation
    fun addAllowedApplication(packageName: String): VpnService.Builder = builder.also { allowedApplications += packageName }

    @Implementation
    fun addDisallowedApplication(packageName: String): VpnService.Builder = builder.also { disallowedApplications += packageName }

    @Implementation
    fun establish(): ParcelFileDescriptor {
        established = this
        val tun = File(RuntimeEnvironment.getApplication().cacheDir, "tun")
        return ParcelFileDescriptor.open(tun, ParcelFileDescriptor.MODE_CREATE or ParcelFileDescriptor.MODE_READ_WRITE)
    }
}
