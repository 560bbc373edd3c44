/*
 * Reads and writes single settings. Each put opens the file if needed, then applies its one change
 * through the shared editor.
 */
package app.battery.status.utils

import android.content.Context
import android.content.SharedPreferences

/**
 * The app's settings, in the SharedPreferences file "relosurvey_prefs". The file is opened on
 * first use. A key with no stored value reads as null, or as "DNF" for strings.
 */
class DataProcessor(val context: Context) {

    var prefs: SharedPreferences? = null
    /**
     * Set together with prefs in open(), so every put must call open() first or this property is
     * still uninitialised.
     */
    lateinit var editor: SharedPreferences.Editor

    private fun open(): SharedPreferences {
        if (prefs == null) {
            prefs = context.getSharedPreferences("relosurvey_prefs", Context.MODE_PRIVATE)
            editor = prefs!!.edit()
        }
        return prefs!!
    }

    fun putBoolean(key: String, value: Boolean) {
        open()
        editor.putBoolean(key, value)
        editor.apply()
    }

    fun putString(key: String, value: String?) {
        open()
        // A null value removes the key, so getString then gives "DNF".
        editor.putString(key, value)
        editor.apply()
    }

    /**
     * The contains check keeps a missing key apart from a stored false.
     */
    fun getBoolean(key: String): Boolean? =
        if (open().contains(key)) prefs!!.getBoolean(key, false) else null

    fun getString(key: String): String? = open().getString(key, "DNF")

    fun getInt(key: String): Int? =
        if (open().contains(key)) prefs!!.getInt(key, 0) else null
}
