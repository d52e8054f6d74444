package me.melvinor.smsgateway.modules.localserver

import android.content.Context
import me.melvinor.smsgateway.helpers.Pref
import me.melvinor.smsgateway.helpers.SettingsHelper

class LocalServerSettings(context: Context) {
    var enabled by Pref(SettingsHelper.prefs(context, "localserver"), false)
}
