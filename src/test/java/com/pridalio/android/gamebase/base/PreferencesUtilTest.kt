/*
 * Robolectric tests check PreferencesUtil against the raw gamebase_preferences file. Values are
 * stored under derived keys in encrypted form and read back after reinitialising. Plain entries
 * from an older format are moved once, and a value that cannot be decrypted reads as the default.
 * The file getter reopens the shared preferences on each use, so raw reads see what
 * PreferencesUtil wrote.
 */
package com.pridalio.android.gamebase.base

import android.content.Context
import com.pridalio.android.gamebase.base.preferences.deriveKey
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class PreferencesUtilTest {
    private val context = RuntimeEnvironment.getApplication()
    private val file get() = context.getSharedPreferences("gamebase_preferences", Context.MODE_PRIVATE)

    @Test
    fun keepsValuesEncryptedAcrossOpeningsUntilRemoved() {
        PreferencesUtil.initialize(context)
        PreferencesUtil.putString("terms_version", "v-1.2")
        PreferencesUtil.setBoolean("init_failed_maybe_terminated_service", true)

        val stored = file.all
        // Neither the plain key name nor the plain value appears anywhere in the file.
        assertFalse(stored.keys.any { it.contains("terms_version") })
        assertFalse(stored.values.any { it.toString().contains("v-1.2") })

        // Reinitialising plays the part of a new process; the values must still decrypt.
        PreferencesUtil.initialize(context)
        assertEquals("v-1.2", PreferencesUtil.getString("terms_version", null))
        assertTrue(PreferencesUtil.getBoolean("init_failed_maybe_terminated_service", false))

        PreferencesUtil.remove("terms_version")
        assertFalse(PreferencesUtil.contains("terms_version"))
        assertEquals("none", PreferencesUtil.getString("terms_version", "none"))
    }

    @Test
    fun movesPlainV1ValuesOnceAndKeepsThoseItCannotRead() {
        // Plain entries written in the older format. The Long checks type conversion, and
        // terms_version holds text the migration cannot read.
        file.edit().putString("gamebase_sub_code", "dk-1").putLong("launching_last_checked_notice_time", 1234L)
            .putString("terms_version", "v1-ciphertext").commit()

        PreferencesUtil.initialize(context)
        assertEquals("dk-1", PreferencesUtil.getString("gamebase_sub_code", null))
        // A moved Long comes back as its string form.
        assertEquals("1234", PreferencesUtil.getString("launching_last_checked_notice_time", null))
        assertFalse(file.contains("gamebase_sub_code"))
        // An entry it cannot read is left in the file as it was.
        assertEquals("v1-ciphertext", file.getString("terms_version", null))

        file.edit().putString("gamebase_sub_code", "dk-2").commit()
        // Migration does not run twice: a plain value added later is neither moved nor read, and
        // it stays in the file.
        PreferencesUtil.initialize(context)
        assertEquals("dk-1", PreferencesUtil.getString("gamebase_sub_code", null))
        assertEquals("dk-2", file.getString("gamebase_sub_code", null))
    }

    @Test
    fun aValueThatDoesNotDecryptReadsAsTheDefault() {
        PreferencesUtil.initialize(context)
        // deriveKey gives the stored key for a name, letting the test plant a value that is not
        // ciphertext.
        file.edit().putString(deriveKey(context, "terms_version"), "not-a-ciphertext").commit()

        assertEquals("none", PreferencesUtil.getString("terms_version", "none"))
        // The undecryptable value yields whatever default is passed, including null.
        assertNull(PreferencesUtil.getString("terms_version", null))
    }
}
