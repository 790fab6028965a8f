package localization

/**
 * The strings of one language.
 */
interface LanguageStringsSource {
    fun getKeys(): List<String>

    fun getLocalizedString(localizedStringKey: String): String
}
