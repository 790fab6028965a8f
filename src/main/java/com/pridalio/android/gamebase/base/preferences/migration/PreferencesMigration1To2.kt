/*
 * Moves stored preferences from an older layout to entries encrypted under derived keys. Each of
 * the three pipelines is built with arrow's andThen and passes a key list through the same stages.
 * It drops keys that are not stored, reads each value as a string, decrypts it first if it was
 * stored encrypted, re-encrypts it, writes it under the derived key, and then removes the old key.
 * All stages read and write PreferencesUtil.raw. Any entry that fails a stage is filtered out, so
 * that value stays under its old key.
 */
package com.pridalio.android.gamebase.base.preferences.migration

import android.content.Context
import arrow.core.andThen
import arrow.core.curried
import com.pridalio.android.gamebase.base.PreferencesUtil
import com.pridalio.android.gamebase.base.log.Logger
import com.pridalio.android.gamebase.base.preferences.deriveKey
import com.pridalio.android.gamebase.base.preferences.encryptValue
import com.pridalio.android.gamebase.base.preferences.getEncryptionKey
import crypto.AesDecryptor

/**
 * The curried()(context) call fixes the context, so the two-argument encrypt lambda fits into a
 * chain of one-argument functions.
 */
private val migrateNotEncryptedStringValues = { context: Context, initial: List<String> ->
    (removeNotExistKeys
            andThen getStringValueFromPreference
            andThen encryptPreferencesEncryptSpecV2.curried()(context)
            andThen putPreference
            andThen removePreference)(initial)
}

private val migrateNotEncryptedLongValues = { context: Context, initial: List<String> ->
    (removeNotExistKeys
            andThen getLongValueFromPreference
            andThen encryptPreferencesEncryptSpecV2.curried()(context)
            andThen putPreference
            andThen removePreference)(initial)
}

private val migrateEncryptedStringValues = { context: Context, initial: List<String> ->
    (removeNotExistKeys
            andThen getStringValueFromPreference
            andThen decryptPreferencesEncryptSpecV1.curried()(context)
            andThen encryptPreferencesEncryptSpecV2.curried()(context)
            andThen putPreference
            andThen removePreference)(initial)
}

/**
 * Dropping absent keys here means the readers below never mistake their default values for stored
 * data.
 */
private val removeNotExistKeys: (List<String>) -> List<String> = { keys ->
    keys.filter { PreferencesUtil.raw.contains(it) }
}

private val getStringValueFromPreference: (List<String>) -> List<Triple<String, String, String>> = { keys ->
    keys.flatMap { key ->
        val value = PreferencesUtil.raw.getString(key, null)
        // Null or empty strings are skipped. The empty middle element is a placeholder that the
        // encrypt stage fills with the derived key.
        if (value.isNullOrEmpty()) emptyList() else listOf(Triple(key, "", value))
    }
}

private val getLongValueFromPreference: (List<String>) -> List<Triple<String, String, String>> = { keys ->
    keys.flatMap { key ->
        val value = PreferencesUtil.raw.getLong(key, Long.MAX_VALUE)
        // Long.MAX_VALUE is the default that marks a missing value. A stored value that equals it
        // is also skipped and left under its old key.
        if (value == Long.MAX_VALUE) {
            emptyList()
        } else {
            listOf(Triple(key, "", value.toString()))
        }
    }
}

/**
 * A null result from decryptWithAES drops the entry, so the original encrypted value is not
 * removed.
 */
private val decryptPreferencesEncryptSpecV1 = { context: Context, values: List<Triple<String, String, String>> ->
    AesDecryptor(context, "AES/CBC/PKCS5Padding").let { decryptor ->
        values.flatMap { value ->
            decryptor.decryptWithAES(value.third)?.let { decryptedValue ->
                listOf(Triple(value.first, "", decryptedValue))
            } ?: emptyList()
        }
    }
}

/**
 * Turns each (key, "", plaintext) into (key, derivedKey, ciphertext). The encryption key is
 * fetched once per call and reused for every value.
 */
private val encryptPreferencesEncryptSpecV2 = { context: Context, values: List<Triple<String, String, String>> ->
    getEncryptionKey(context).let { password ->
        values.flatMap { (prefKey, _, prefValue) ->
            val key = deriveKey(context, prefKey)
            val encryptedValue = encryptValue(context, prefValue, password)
            // An empty derived key or missing ciphertext drops the entry, so the later stages
            // neither write it nor remove the old key.
            if (key.isNotEmpty() && !encryptedValue.isNullOrEmpty()) {
                listOf(Triple(prefKey, key, encryptedValue))
            } else {
                emptyList()
            }
        }
    }
}

private val putPreference = { values: List<Triple<String, String, String>> ->
    values.map { (prefKey, prefValue, encryptedPrefValue) ->
        PreferencesUtil.raw.edit().putString(prefValue, encryptedPrefValue).apply()
        Triple(prefKey, prefValue, encryptedPrefValue)
    }
}

private val removePreference = { values: List<Triple<String, String, String>> ->
    values.map { (prefKey, prefValue, encryptedPrefValue) ->
        PreferencesUtil.raw.edit().remove(prefKey).apply()
        Triple(prefKey, prefValue, encryptedPrefValue)
    }
}

fun migrate1to2(context: Context) {
    Logger.d("PreferencesMigration1To2", "migrate1to2")
    // These keys were stored as plain strings, so they skip decryption.
    migrateNotEncryptedStringValues.invoke(context, deviceAuthKeys)
    // Long values are turned into decimal strings before encryption.
    migrateNotEncryptedLongValues.invoke(context, launchingKeys)
    // These values were stored encrypted under the older scheme and are decrypted before
    // re-encryption.
    migrateEncryptedStringValues.invoke(context, otherPreferenceKeys)
}

private val deviceAuthKeys = listOf(
    "device_key", // String
    "guest_uuid", // String
    "auth_last_logged_in_provider", // String
    "auth_gamebase_token", // String
    "gamebase_sub_code", // String
    "authExtraParams" // String
)

private val launchingKeys = listOf(
    "launching_last_checked_notice_time" // Long
)

private val otherPreferenceKeys = listOf(
    "terms_sequence", // String
    "init_failed_maybe_terminated_service", // String
    "terms_version", // String
    "terms_update_payload", // String
    "auth_last_logged_in_third_idp_code", // String
    "init_last_user_zone_type", // String
    "auth_last_logged_in_user_id", // String
    "auth_last_logged_in_idp", // String
    "internal_report_configuration", // String
    "purchase_init_settings", // String
    "purchase_init_error_log", // String
    "gamebase.imagenotice.disable.id.list", // String
    "gamebase.push.notification.options", // String
    "twitterAccessToken",
    "twitterAccessTokenSecret",
    "gamebase.auth.adapter.weibo.accesstoken",
    "gamebase.auth.adapter.weibo.refreshtoken",
    "gamebase.auth.adapter.weibo.uid",
    "gamebase.auth.adapter.weibo.v4.accesstoken",
    "gamebase.auth.adapter.weibo.v4.refreshtoken",
    "gamebase.auth.adapter.weibo.v4.uid",
)
