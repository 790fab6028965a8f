/*
 * Holds one language's key-value strings and answers lookups, giving a default value for any key
 * it lacks.
 */
package app.localization

import localization.LanguageStringsSource

class LanguageStrings(
    val languageCode: String,
    val keyValueMap: Map<String, String>,
    val defaultLocalizedStringValue: String = LocalizationDefaults.DEFAULT_VALUE
) : LanguageStringsSource {
    override fun getKeys(): List<String> {
        return keyValueMap.keys.toList()
    }

    override fun getLocalizedString(localizedStringKey: String): String {
        // A missing key gives the default, so with the standard default, looking up "title" in an
        // empty map gives "-".
        return keyValueMap[localizedStringKey] ?: defaultLocalizedStringValue
    }
}
