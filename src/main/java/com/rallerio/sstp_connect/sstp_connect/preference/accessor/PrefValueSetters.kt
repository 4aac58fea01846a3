/*
 * Writes one preference value of each kind under the OscPrefKey's name. Each write opens its own
 * editor and saves with apply, which updates the in-memory values at once and writes them to disk
 * in the background.
 */
package com.rallerio.sstp_connect.sstp_connect.preference.accessor

import android.content.SharedPreferences
import com.rallerio.sstp_connect.sstp_connect.preference.OscPrefKey

fun setBooleanPrefValue(value: Boolean, key: OscPrefKey, prefs: SharedPreferences) {
    prefs.edit().putBoolean(key.name, value).apply()
}

fun setIntPrefValue(value: Int, key: OscPrefKey, prefs: SharedPreferences) {
    prefs.edit().putInt(key.name, value).apply()
}

fun setStringPrefValue(value: String, key: OscPrefKey, prefs: SharedPreferences) {
    prefs.edit().putString(key.name, value).apply()
}

fun setSetPrefValue(value: Set<String>, key: OscPrefKey, prefs: SharedPreferences) {
    prefs.edit().putStringSet(key.name, value).apply()
}
