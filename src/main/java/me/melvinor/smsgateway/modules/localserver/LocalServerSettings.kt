package me.melvinor.smsgateway.modules.localserver

import android.content.Context

class LocalServerSettings(context: Context) {
    private val prefs = context.getSharedPreferences("localserver", Context.MODE_PRIVATE)

    var enabled: Boolean
        get() = prefs.getBoolean("enabled", false)
        set(value) = prefs.edit().putBoolean("enabled", value).apply()
}
