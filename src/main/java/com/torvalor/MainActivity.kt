/*
 * Launch activity that hosts the React Native component registered as "WhoX" and shows the boot
 * splash theme. It also picks the screen orientation before the activity is created.
 */
package com.torvalor

import android.content.pm.ActivityInfo
import android.os.Bundle
import com.facebook.react.ReactActivity
import com.facebook.react.ReactActivityDelegate
import com.facebook.react.defaults.DefaultNewArchitectureEntryPoint
import com.facebook.react.defaults.DefaultReactActivityDelegate
import com.zoontek.rnbootsplash.RNBootSplash

class MainActivity : ReactActivity() {
    override fun getMainComponentName(): String = "WhoX"

    override fun createReactActivityDelegate(): ReactActivityDelegate =
        DefaultReactActivityDelegate(this, mainComponentName, DefaultNewArchitectureEntryPoint.fabricEnabled)

    override fun onCreate(savedInstanceState: Bundle?) {
        RNBootSplash.init(this, R.style.BootTheme)
        // Setting the orientation before super.onCreate lets the window start in that orientation.
        requestedOrientation = getScreenOrientation()
        // Passing null instead of savedInstanceState means saved view state is not restored when
        // the activity is recreated.
        super.onCreate(null)
    }

    // Tablets may rotate freely, phones are locked to portrait
    private fun getScreenOrientation(): Int {
        val smallestScreenWidthDp = resources.configuration.smallestScreenWidthDp
        // A 600dp smallest width separates the two cases: a phone at 411dp stays portrait, while a
        // tablet at 800dp may rotate.
        return if (smallestScreenWidthDp >= TABLET_SMALLEST_WIDTH_DP) {
            ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
        } else {
            ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        }
    }

    companion object {
        private const val TABLET_SMALLEST_WIDTH_DP = 600
    }
}
