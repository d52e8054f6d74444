package me.melvinor.smsgateway.modules.gateway

import android.content.Context
import com.google.gson.Gson
import me.melvinor.smsgateway.BuildConfig
import me.melvinor.smsgateway.helpers.Pref
import me.melvinor.smsgateway.helpers.SettingsHelper

class GatewaySettings(context: Context) {
    private val prefs = SettingsHelper.prefs(context, "gateway")

    data class RegistrationInfo(val id: String, val token: String)

    data class Pairing(val enabled: Boolean, val registrationInfo: RegistrationInfo?, val code: String?)

    var serverUrl by Pref(prefs, BuildConfig.SERVER_URL)
    var enabled by Pref(prefs, false)
    var code by Pref<String?>(prefs, null)
    var lastError by Pref<String?>(prefs, null)
    private var registration by Pref<String?>(prefs, null)

    var registrationInfo: RegistrationInfo?
        get() = registration?.let { Gson().fromJson(it, RegistrationInfo::class.java) }
        set(value) {
            registration = value?.let(Gson()::toJson)
        }

    /** Stores a pairing by code, not yet registered, and hands back the one it replaced. */
    fun pair(code: String): Pairing = Pairing(enabled, registrationInfo, this.code).also { restore(Pairing(true, null, code)) }

    fun restore(previous: Pairing) {
        enabled = previous.enabled
        registrationInfo = previous.registrationInfo
        code = previous.code
    }
}
