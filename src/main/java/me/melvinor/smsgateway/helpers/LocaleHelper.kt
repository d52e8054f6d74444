package me.melvinor.smsgateway.helpers

import android.content.Context
import android.content.res.Configuration
import java.util.Locale

object LocaleHelper {
    /** Applies the chosen language (a language tag kept in the settings); none keeps the system's. */
    fun onAttach(context: Context): Context {
        val language = SettingsHelper.prefs(context).getString(SettingsHelper.KEY_LANGUAGE, null)
            ?: return context
        val config = Configuration(context.resources.configuration)
        config.setLocale(Locale.forLanguageTag(language))
        return context.createConfigurationContext(config)
    }
}
