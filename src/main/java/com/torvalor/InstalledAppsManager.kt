/*
 * Exposes to JavaScript a list of apps that have a launcher activity, each with package name,
 * version name, label and a PNG icon as Base64 text. getInstalledApps queries the launcher
 * activities and sorts them by label. It keeps the first activity seen per package, builds one map
 * per package and resolves the promise with the whole array; encodeIconToBase64 turns each icon
 * into its string. Any exception along the way rejects the promise, so the caller gets either the
 * full list or an error, never part of one.
 */
package com.torvalor

import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ResolveInfo
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.util.Base64
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.module.annotations.ReactModule
import java.io.ByteArrayOutputStream

@ReactModule(name = InstalledAppsManager.MODULE_NAME)
class InstalledAppsManager(private val reactContext: ReactApplicationContext) :
    ReactContextBaseJavaModule(reactContext) {

    companion object {
        const val MODULE_NAME = "InstalledAppsManager"
    }

    override fun getName(): String {
        return MODULE_NAME
    }

    @ReactMethod
    fun getInstalledApps(promise: Promise) {
        try {
            val pm: PackageManager = reactContext.packageManager
            val intent = Intent(Intent.ACTION_MAIN, null)
            intent.addCategory(Intent.CATEGORY_LAUNCHER)
            // Matching ACTION_MAIN with CATEGORY_LAUNCHER returns only activities shown in the
            // launcher, so packages without such an activity never appear.
            val resolveInfos: List<ResolveInfo> = pm.queryIntentActivities(intent, 0)

            // add returns false for a name already present, which is what the loop uses to skip
            // repeats.
            val packageNames = LinkedHashSet<String>()
            val appsArray = Arguments.createArray()

            // The sort is case-insensitive on activity labels and happens before the duplicate
            // check, so when a package has two launcher activities, the one whose label sorts
            // first decides the package's position; appName still comes from the application
            // label.
            val sortedInfos = resolveInfos.sortedBy { it.loadLabel(pm).toString().lowercase() }

            for (resolveInfo in sortedInfos) {
                val packageName = resolveInfo.activityInfo.packageName

                // Several launcher activities may belong to one package
                if (!packageNames.add(packageName)) {
                    continue
                }

                // If a package is removed between the query and these lookups, they throw, and the
                // catch rejects the whole call.
                val appInfo = pm.getApplicationInfo(packageName, 0)
                val packageInfo = pm.getPackageInfo(packageName, 0)

                val appMap = Arguments.createMap()
                appMap.putString("packageName", packageName)
                // versionName can be null, in which case the map holds null for this key.
                appMap.putString("versionName", packageInfo.versionName)
                appMap.putString("appName", pm.getApplicationLabel(appInfo).toString())

                val appIconDrawable = pm.getApplicationIcon(appInfo)
                appMap.putString("icon", encodeIconToBase64(appIconDrawable))

                appsArray.pushMap(appMap)
            }

            promise.resolve(appsArray)
        } catch (e: Exception) {
            promise.reject("Error", e)
        }
    }

    private fun encodeIconToBase64(iconDrawable: Drawable): String {
        // A BitmapDrawable already has pixels to compress; any other drawable, such as a vector or
        // adaptive icon, is drawn onto a new bitmap at its intrinsic size.
        val bitmap: Bitmap = if (iconDrawable is BitmapDrawable) {
            iconDrawable.bitmap
        } else {
            // Drawables without an intrinsic size report a non-positive value, and createBitmap
            // rejects that, so the fallback of 1 yields a 1x1 image instead of an exception.
            val width = if (iconDrawable.intrinsicWidth > 0) iconDrawable.intrinsicWidth else 1
            val height = if (iconDrawable.intrinsicHeight > 0) iconDrawable.intrinsicHeight else 1
            val b = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
            val canvas = Canvas(b)
            iconDrawable.setBounds(0, 0, canvas.width, canvas.height)
            iconDrawable.draw(canvas)
            b
        }

        val byteArrayOutputStream = ByteArrayOutputStream()
        // PNG is lossless, so the quality argument of 100 has no effect.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, byteArrayOutputStream)
        val byteArray = byteArrayOutputStream.toByteArray()
        // Base64.DEFAULT inserts line breaks into long output, so the receiving side must tolerate
        // newlines in the string.
        return Base64.encodeToString(byteArray, Base64.DEFAULT)
    }
}
