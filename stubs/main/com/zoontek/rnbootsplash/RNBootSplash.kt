// Stand-in for react-native-bootsplash, whose npm sources can't be built here: it applies the
// splash theme to the activity.
package com.zoontek.rnbootsplash

import android.app.Activity

object RNBootSplash {
    @JvmStatic
    fun init(activity: Activity, themeResId: Int) {
        activity.setTheme(themeResId)
    }
}
