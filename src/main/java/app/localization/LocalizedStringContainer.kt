/*
 * Holds localized strings per lowercased language code, built from a JSON text, from a nested map
 * or by merging other containers. When containers are merged or one language code appears more
 * than once, keys are combined per language and a later value replaces an earlier one for the same
 * key. A container built from a list keeps that list, so onLoaded can rebuild the merged map from
 * it. Lookups lowercase the code first, and an unknown language gives an empty LanguageStrings, so
 * its lookups return the default value.
 */
package app.localization

import com.pridalio.android.gamebase.base.JsonUtil
import com.pridalio.android.gamebase.base.log.Logger
import localization.LocalizedStringProvider
import app.util2.mapValueOrDefault

class LocalizedStringContainer : LocalizedStringProvider {
    override var localizedStrings: Map<String, LanguageStrings>
        private set

    // The list a merged container was made from, merged again by onLoaded.
    private var containers: List<LocalizedStringContainer>? = null

    constructor() {
        localizedStrings = emptyMap()
    }

    /**
     * The JSON must be an object of language codes, each mapping keys to string values; a parse
     * failure logs an error and leaves the container empty.
     */
    constructor(rawString: String) {
        val rawStringMap: Map<String, Map<String, String>> = try {
            @Suppress("UNCHECKED_CAST")
            JsonUtil.fromJson(rawString, MutableMap::class.java) as Map<String, Map<String, String>>
        } catch (e: Exception) {
            Logger.e("GamebaseLocalizedStringContainer", "Could not load resource file. This file does not exist or has invalid format.")
            emptyMap()
        }
        localizedStrings = buildLanguageMap(rawStringMap)
    }

    constructor(localizedKeyValueMap: Map<String, Map<String, String>>) {
        localizedStrings = buildLanguageMap(localizedKeyValueMap)
    }

    constructor(containers: List<LocalizedStringContainer>) {
        this.containers = containers
        localizedStrings = mergeContainers(containers)
    }

    /**
     * Merges the containers of the list again, so those added to it since are seen.
     */
    fun onLoaded() {
        // Containers built any other way have no list, so this call does nothing for them.
        containers?.let { localizedStrings = mergeContainers(it) }
    }

    /**
     * Containers are applied in list order, so if the first has en "hi" = "Hello" and the second
     * has en "hi" = "Hey", the result holds "Hey".
     */
    private fun mergeContainers(containers: List<LocalizedStringContainer>): Map<String, LanguageStrings> {
        val merged = LinkedHashMap<String, LanguageStrings>()
        for (container in containers) {
            for ((languageCode, strings) in container.localizedStrings) {
                mergeLanguage(merged, languageCode, strings.keyValueMap)
            }
        }
        return merged
    }

    private fun buildLanguageMap(source: Map<String, Map<String, String>>): Map<String, LanguageStrings> {
        val output = LinkedHashMap<String, LanguageStrings>()
        for ((languageCode, keyValueMap) in source) {
            // Codes that differ only in case land in one entry, so "EN" and "en" are merged into
            // "en".
            mergeLanguage(output, languageCode.lowercase(), keyValueMap)
        }
        return output
    }

    // New values are added to those already stored for the language, replacing equal keys.
    private fun mergeLanguage(
        output: MutableMap<String, LanguageStrings>,
        languageCode: String,
        newKeyValueMap: Map<String, String>
    ) {
        val lowerCode = languageCode.lowercase()
        val current: LanguageStrings? = output.mapValueOrDefault(lowerCode, null)
        // The stored map is copied before adding new values, so the LanguageStrings already in the
        // output is not changed in place.
        val merged = current?.keyValueMap?.toMutableMap() ?: LinkedHashMap()
        merged.putAll(newKeyValueMap)
        // The rebuilt entry takes the standard default value, whatever default the earlier entry
        // had.
        output[lowerCode] = LanguageStrings(languageCode = lowerCode, keyValueMap = merged)
    }

    override fun getLanguageCodes(): List<String> {
        return localizedStrings.keys.toList()
    }

    // Collects the value of the key for every language that does not fall back to the default value.
    override fun getValuesFor(localizedStringKey: String): Map<String, String> {
        val values = LinkedHashMap<String, String>()
        for ((languageCode, strings) in localizedStrings) {
            // The test compares values, so a key stored with the value "-" is left out too, the
            // same as a missing key.
            if (strings.getLocalizedString(localizedStringKey) != strings.defaultLocalizedStringValue) {
                values[languageCode] = strings.getLocalizedString(localizedStringKey)
            }
        }
        return values
    }

    override fun getLanguage(languageCode: String): LanguageStrings {
        return findLanguage(languageCode.lowercase())
    }

    override fun findLanguage(languageCode: String): LanguageStrings {
        // The empty fallback is not stored, so repeated lookups of an unknown code each build a
        // new one.
        return localizedStrings[languageCode.lowercase()] ?: LanguageStrings(
            languageCode = languageCode.lowercase(),
            keyValueMap = LinkedHashMap()
        )
    }

    fun hasLanguage(languageCode: String): Boolean {
        // Unlike findLanguage, this tells whether the language was really loaded rather than
        // falling back to an empty one.
        return localizedStrings[languageCode.lowercase()] != null
    }

    companion object
}
