/*
 * Checks GamebaseLanguage under Robolectric. Each test builds an instance through initialize and
 * waits on the main looper for its load callback. It then feeds the instance launching data to see
 * which display language it keeps and how a string lookup falls back.
 */
package com.pridalio.android.gamebase

import com.pridalio.android.gamebase.launching.data.LaunchingInfo
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import testutil.idleMainUntil

@RunWith(RobolectricTestRunner::class)
class GamebaseLanguageTest {
    /**
     * Initialize reports completion only through its callback, so the main looper runs until that
     * has happened before the instance is returned.
     */
    private fun initialized(displayLanguageCode: String): GamebaseLanguage {
        var loaded = false
        val language = GamebaseLanguage()
        language.initialize(RuntimeEnvironment.getApplication(), displayLanguageCode) { loaded = true }
        idleMainUntil { loaded }
        return language
    }

    /**
     * Nests the two codes under launching.app.language; in these tests only defaultLanguage
     * decides an outcome, since "de" never shows up in a result.
     */
    private fun launching(defaultLanguage: String, deviceLanguage: String) = LaunchingInfo(
        JSONObject().put("launching", JSONObject().put("app", JSONObject().put("language",
            JSONObject().put("defaultLanguage", defaultLanguage).put("deviceLanguage", deviceLanguage))))
    )

    @Test
    fun initializeLoadsTheLibrarysStringsAndTheGamesOwn() {
        val language = initialized("fr")

        assertEquals("fr", language.displayLanguageCode)
        assertEquals("Fermer", language.getLocalizedStringValue("common_close_button"))
        // English gives "Close it" for the button as well as "Account Suspended" for ban_title, so
        // both sets of strings are loaded.
        assertEquals("Close it", language.getLocalizedStrings("en").getLocalizedString("common_close_button"))
        assertEquals("Account Suspended", language.getLocalizedStrings("en").getLocalizedString("ban_title"))
    }

    @Test
    fun keepsAKnownDisplayLanguageAndReplacesAnUnknownOneFromLaunching() {
        val known = initialized("fr")
        known.onLaunchingInfoUpdate(launching("ko", "de"))
        assertEquals("fr", known.displayLanguageCode)

        // "xx" has no strings, so launching replaces it with the default "ko" rather than the
        // device "de".
        val unknown = initialized("xx")
        unknown.onLaunchingInfoUpdate(launching("ko", "de"))
        assertEquals("ko", unknown.displayLanguageCode)
    }

    @Test
    fun looksUpTheDisplayThenTheDefaultLanguageThenAnswersTheKey() {
        val language = initialized("fr")
        language.onLaunchingInfoUpdate(launching("ko", "de"))

        assertEquals("Fermer", language.getLocalizedStringValue("common_close_button"))
        // The expected value is ko's, the default set by launching, which is the second place the
        // lookup tries.
        assertEquals(
            language.getLocalizedStrings("ko").getLocalizedString("ban_title"),
            language.getLocalizedStringValue("ban_title")
        )
        // A key found in neither language is answered with the key itself.
        assertEquals("no_such_key", language.getLocalizedStringValue("no_such_key"))
    }
}
