package com.pridalio.android.gamebase.base

import android.content.Context
import android.content.SharedPreferences
import com.pridalio.android.gamebase.base.preferences.decryptStoredValue
import com.pridalio.android.gamebase.base.preferences.deriveKey
import com.pridalio.android.gamebase.base.preferences.encryptValue
import com.pridalio.android.gamebase.base.preferences.getEncryptionKey
import com.pridalio.android.gamebase.base.preferences.migration.migrate1to2

/**
 * The library's preferences, kept with the v2 scheme: each key under its derived form, each value
 * encrypted with the device's key. [raw] is the file itself, as the v1 to v2 migration uses it.
 * Every call before [initialize] throws.
 */
object PreferencesUtil {
    private const val FILE_NAME = "gamebase_preferences"
    private const val VERSION_KEY = "gamebase_preferences_version"

    private lateinit var context: Context
    private lateinit var password: String

    internal lateinit var raw: SharedPreferences
        private set

    /** Opens the app's preferences; the first opening moves the v1 values to v2. */
    @JvmStatic
    fun initialize(context: Context) {
        this.context = context.applicationContext
        raw = this.context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE)
        password = getEncryptionKey(this.context)
        if (raw.getInt(VERSION_KEY, 1) < 2) {
            migrate1to2(this.context)
            raw.edit().putInt(VERSION_KEY, 2).apply()
        }
    }

    @JvmStatic
    fun contains(key: String): Boolean = raw.contains(deriveKey(context, key))

    /** The value stored under [key], or [defaultValue] when there is none or it can't be read. */
    @JvmStatic
    fun getString(key: String, defaultValue: String?): String? =
        raw.getString(deriveKey(context, key), null)?.let { decryptStoredValue(context, it, password) } ?: defaultValue

    /** Stores [value] under [key]; null removes the key. */
    @JvmStatic
    fun putString(key: String, value: String?) {
        if (value == null) return remove(key)
        encryptValue(context, value, password)?.let { raw.edit().putString(deriveKey(context, key), it).apply() }
    }

    @JvmStatic
    fun putInt(key: String, value: Int) = putString(key, value.toString())

    @JvmStatic
    fun getBoolean(key: String, defaultValue: Boolean): Boolean =
        getString(key, null)?.toBooleanStrictOrNull() ?: defaultValue

    @JvmStatic
    fun setBoolean(key: String, value: Boolean) = putString(key, value.toString())

    @JvmStatic
    fun remove(key: String) {
        raw.edit().remove(deriveKey(context, key)).apply()
    }
}
