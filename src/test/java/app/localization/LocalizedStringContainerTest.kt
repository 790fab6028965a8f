/*
 * Checks how LocalizedStringContainer parses a JSON document keyed by language code and then by
 * string key. It also checks how a container built over a list of other containers merges them
 * once onLoaded runs. Language codes match without regard to case, and a later document overrides
 * an earlier one key by key. Values of "-" are left out of getValuesFor, and DEFAULT_VALUE comes
 * back for a missing key or language. Text that does not parse gives no languages.
 */
package app.localization

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LocalizedStringContainerTest {
    @Test
    fun mergesTheDocumentsLoadedIntoItsListPerLanguage() {
        // As the language holder does: the merged container exists before the documents load.
        val loaded = mutableListOf<LocalizedStringContainer>()
        val merged = LocalizedStringContainer(loaded)
        // Before onLoaded runs, the merged container knows no language, even though the list it
        // wraps is shared and filled later.
        assertFalse(merged.hasLanguage("en"))

        loaded.add(LocalizedStringContainer("""{"en": {"a": "A", "b": "B"}, "ko": {"a": "가"}}"""))
        loaded.add(LocalizedStringContainer("""{"EN": {"b": "B2", "c": "C"}, "fr": {"a": "Á"}}"""))
        merged.onLoaded()

        // Codes keep their order of first appearance: the second document's "EN" folds into the
        // existing "en" instead of adding a new code.
        assertEquals(listOf("en", "ko", "fr"), merged.getLanguageCodes())
        val en = merged.getLanguage("En")
        assertEquals(listOf("A", "B2", "C"), listOf("a", "b", "c").map { en.getLocalizedString(it) })
        assertTrue(merged.hasLanguage("FR"))
    }

    @Test
    fun answersAKeyPerLanguageAndFallsBackToTheDefaultValue() {
        val container = LocalizedStringContainer("""{"en": {"a": "A", "b": "-"}, "ko": {"a": "가", "b": "나"}}""")

        assertEquals(mapOf("en" to "A", "ko" to "가"), container.getValuesFor("a"))
        assertEquals(mapOf("ko" to "나"), container.getValuesFor("b"))
        assertEquals(emptyMap<String, String>(), container.getValuesFor("missing"))
        assertEquals(LocalizationDefaults.DEFAULT_VALUE, container.getLanguage("en").getLocalizedString("missing"))
        assertEquals(LocalizationDefaults.DEFAULT_VALUE, container.getLanguage("de").getLocalizedString("a"))
        assertFalse(container.hasLanguage("de"))
    }

    @Test
    fun malformedDocumentGivesAnEmptyContainer() {
        assertTrue(LocalizedStringContainer("not json").getLanguageCodes().isEmpty())
    }
}
