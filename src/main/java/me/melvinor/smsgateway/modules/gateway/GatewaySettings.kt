package me.melvinor.smsgateway.modules.gateway

import android.content.Context
import com.google.gson.Gson
import me.melvinor.smsgateway.BuildConfig

class GatewaySettings(context: Context) {
    private val prefs = context.getSharedPreferences("gateway", Context.MODE_PRIVATE)

    /** What the server answered to the registration. */
    data class RegistrationInfo(val id: String, val token: String)

    /** A pairing, as pair hands back the one it replaced. */
    data class Pairing(val enabled: Boolean, val registrationInfo: RegistrationInfo?, val code: String?)

    var serverUrl: String
        get() = prefs.getString("server_url", null) ?: BuildConfig.SERVER_URL
        set(value) = prefs.edit().putString("server_url", value).apply()

    var enabled: Boolean
        get() = prefs.getBoolean("enabled", false)
        set(value) = prefs.edit().putBoolean("enabled", value).apply()

    /** The pairing code that registerDevice sends. */
    var code: String?
        get() = prefs.getString("code", null)
        set(value) = prefs.edit().putString("code", value).apply()

    var registrationInfo: RegistrationInfo?
        get() = prefs.getString("registration", null)?.let { Gson().fromJson(it, RegistrationInfo::class.java) }
        set(value) = prefs.edit().putString("registration", value?.let(Gson()::toJson)).apply()

    var lastError: String?
        get() = prefs.getString("last_error", null)
        set(value) = prefs.edit().putString("last_error", value).apply()

    /** Stores a pairing by code, not yet registered, and hands back the one it replaced. */
    fun pair(code: String): Pairing = Pairing(enabled, registrationInfo, this.code).also { restore(Pairing(true, null, code)) }

    fun restore(previous: Pairing) {
        enabled = previous.enabled
        registrationInfo = previous.registrationInfo
        code = previous.code
    }
}
