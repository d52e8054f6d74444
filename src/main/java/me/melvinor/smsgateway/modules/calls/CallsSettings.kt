package me.melvinor.smsgateway.modules.calls

import android.content.Context
import me.melvinor.smsgateway.BuildConfig

class CallsSettings(context: Context) {
    private val prefs = context.getSharedPreferences("calls", Context.MODE_PRIVATE)

    var serverUrl: String
        get() = prefs.getString("server_url", null) ?: BuildConfig.ZPRI_API_URL
        set(value) = prefs.edit().putString("server_url", value).apply()

    /** The phone service's answer to the pairing, which the reports carry. */
    var token: String?
        get() = prefs.getString("token", null)
        set(value) = prefs.edit().putString("token", value).apply()

    /** Only calls after this date (the newest reported, or the pairing's) are reported. */
    var reportedUntil: Long
        get() = prefs.getLong("reported_until", 0)
        set(value) = prefs.edit().putLong("reported_until", value).apply()
}
