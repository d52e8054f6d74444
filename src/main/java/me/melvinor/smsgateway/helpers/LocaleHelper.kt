package me.melvinor.smsgateway.helpers

import android.content.Context
import android.content.res.Configuration
import java.util.Locale

object LocaleHelper {
    /** Applies the language chosen in the settings, if any. */
    fun onAttach(context: Context): Context {
        val language = SettingsHelper.prefs(context).getString(SettingsHelper.KEY_LANGUAGE, null)
            ?: return context
        val config = Configuration(context.resources.configuration)
        config.setLocale(Locale.forLanguageTag(language))
        return context.createConfigurationContext(config)
    }
}
