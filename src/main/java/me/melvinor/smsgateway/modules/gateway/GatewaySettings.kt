package me.melvinor.smsgateway.modules.gateway

import android.content.Context
import com.google.gson.Gson
import me.melvinor.smsgateway.BuildConfig

class GatewaySettings(context: Context) {
    private val prefs = context.getSharedPreferences("gateway", Context.MODE_PRIVATE)

    /** What the server answered to the registration: the device's id and its token. */
    data class RegistrationInfo(val id: String, val token: String)

    /** The pairing that pair replaced, for restore. */
    data class Pairing(val enabled: Boolean, val registrationInfo: RegistrationInfo?, val code: String?)

    var serverUrl: String
        get() = prefs.getString(KEY_SERVER_URL, null) ?: BuildConfig.SERVER_URL
        set(value) = prefs.edit().putString(KEY_SERVER_URL, value).apply()

    var enabled: Boolean
        get() = prefs.getBoolean(KEY_ENABLED, false)
        set(value) = prefs.edit().putBoolean(KEY_ENABLED, value).apply()

    /** The pairing code that registerDevice sends. */
    var code: String?
        get() = prefs.getString(KEY_CODE, null)
        set(value) = prefs.edit().putString(KEY_CODE, value).apply()

    var registrationInfo: RegistrationInfo?
        get() = prefs.getString(KEY_REGISTRATION, null)?.let { Gson().fromJson(it, RegistrationInfo::class.java) }
        set(value) = prefs.edit().putString(KEY_REGISTRATION, value?.let(Gson()::toJson)).apply()

    var lastError: String?
        get() = prefs.getString(KEY_LAST_ERROR, null)
        set(value) = prefs.edit().putString(KEY_LAST_ERROR, value).apply()

    /** Stores a new, not yet registered pairing by code and hands back the one it replaced. */
    fun pair(code: String): Pairing {
        val previous = Pairing(enabled, registrationInfo, this.code)
        restore(Pairing(true, null, code))
        return previous
    }

    fun restore(previous: Pairing) {
        enabled = previous.enabled
        registrationInfo = previous.registrationInfo
        code = previous.code
    }

    private companion object {
        const val KEY_SERVER_URL = "server_url"
        const val KEY_ENABLED = "enabled"
        const val KEY_CODE = "code"
        const val KEY_REGISTRATION = "registration"
        const val KEY_LAST_ERROR = "last_error"
    }
}
