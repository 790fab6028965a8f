/*
 * Declares lookups over one map from language code to strings: the codes, one key across
 * languages, or one language.
 */
package localization

import app.localization.LanguageStrings

/**
 * Localized strings per language code.
 */
interface LocalizedStringProvider {
    val localizedStrings: Map<String, LanguageStrings>

    fun getLanguageCodes(): List<String>

    fun getValuesFor(localizedStringKey: String): Map<String, String>

    fun getLanguage(languageCode: String): LanguageStrings

    fun findLanguage(languageCode: String): LanguageStrings
}
