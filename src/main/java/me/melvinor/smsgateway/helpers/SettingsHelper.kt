package me.melvinor.smsgateway.helpers

import android.content.Context
import android.content.SharedPreferences
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

class SettingsHelper(context: Context) {
    var autostart by Pref(prefs(context), true)

    companion object {
        const val KEY_LANGUAGE = "language"

        fun prefs(context: Context, name: String = "settings") = context.getSharedPreferences(name, Context.MODE_PRIVATE)
    }
}

/** A setting kept under the property's name. */
class Pref<T>(private val prefs: SharedPreferences, private val default: T) : ReadWriteProperty<Any, T> {
    @Suppress("UNCHECKED_CAST")
    override fun getValue(thisRef: Any, property: KProperty<*>) = (prefs.all[property.name] ?: default) as T

    override fun setValue(thisRef: Any, property: KProperty<*>, value: T) = prefs.edit().apply {
        when (value) {
            null -> remove(property.name)
            is Boolean -> putBoolean(property.name, value)
            is Long -> putLong(property.name, value)
            else -> putString(property.name, value.toString())
        }
    }.apply()
}
