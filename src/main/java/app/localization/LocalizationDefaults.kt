/*
 * Holds the placeholder value that string lookups give for missing keys.
 */
package app.localization

object LocalizationDefaults {
    const val DEFAULT_VALUE: String = "-"
}
