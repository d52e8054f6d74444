package me.melvinor.smsgateway.helpers

import android.content.Context

class SettingsHelper(context: Context) {
    private val prefs = prefs(context)

    var autostart: Boolean
        get() = prefs.getBoolean(KEY_AUTOSTART, true)
        set(value) = prefs.edit().putBoolean(KEY_AUTOSTART, value).apply()

    companion object {
        private const val KEY_AUTOSTART = "autostart"
        const val KEY_LANGUAGE = "language"

        fun prefs(context: Context) = context.getSharedPreferences("settings", Context.MODE_PRIVATE)
    }
}
