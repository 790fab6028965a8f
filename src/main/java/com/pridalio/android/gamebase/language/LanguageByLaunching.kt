/*
 * Reads the default and device language that a GamebaseException carries as a JSON extra string
 * under the "language" key.
 */
package com.pridalio.android.gamebase.language

import com.pridalio.android.gamebase.base.GamebaseException
import com.pridalio.android.gamebase.base.ValueObject

internal class LanguageByLaunching private constructor(): ValueObject() {
    companion object {
        private const val ERROR_KEY = "language"

        fun fromException(exception: GamebaseException): LanguageByLaunching? {
            // Any exception raised while reading or parsing that extra gives null instead of
            // propagating.
            return try {
                fromJson(exception.getExtraString(ERROR_KEY), LanguageByLaunching::class.java)
            } catch (e: Exception) {
                null
            }
        }
    }

    /**
     * Both fields stay null unless the parsed JSON sets them.
     */
    var defaultLanguage: String? = null
    var deviceLanguage: String? = null
}
