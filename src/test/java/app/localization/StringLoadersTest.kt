/*
 * Exercises each string source type through StringLoaderFactory against a Robolectric application
 * context. The sources are a bundled library file, an app asset, raw text and an HTTP fetch served
 * by MockWebServer. Each result carries a LocalizedStringContainer, which is empty when loading
 * failed. The server is shut down after every test, so each test enqueues its own responses.
 */
package app.localization

import com.pridalio.android.gamebase.language.GamebaseStringSourceType
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class StringLoadersTest {
    private val context = RuntimeEnvironment.getApplication()
    private val server = MockWebServer()

    @After
    fun tearDown() = server.shutdown()

    /**
     * Asks the factory for a loader on every call and takes its result through
     * loadWithResultFuture. silence defaults to false, so failures are logged unless a test asks
     * otherwise.
     */
    private fun load(type: GamebaseStringSourceType, target: String, silence: Boolean = false) =
        StringLoaderFactory.createLoader(type).loadWithResultFuture(context, target, silence)

    @Test
    fun fileLoaderReadsTheLibraryDefaultStrings() {
        val result = load(GamebaseStringSourceType.FILE, "defaultlocalizedstring.json")

        assertTrue(result.isSuccess())
        val container = result.localizedStringContainer
        assertEquals(listOf("en", "ko"), container.getLanguageCodes())
        assertEquals("Close", container.getLanguage("en").getLocalizedString("common_close_button"))
        // The English and Korean tables of the default document each hold 16 keys, and the next
        // assertion checks that they are the same keys.
        assertEquals(16, container.getLanguage("en").getKeys().size)
        assertEquals(container.getLanguage("en").getKeys(), container.getLanguage("ko").getKeys())
    }

    @Test
    fun assetLoaderReadsAnAppAsset() {
        val result = load(GamebaseStringSourceType.ASSET, "Gamebase/localizedstring.json")

        assertTrue(result.isSuccess())
        assertEquals("Fermer", result.localizedStringContainer.getLanguage("fr").getLocalizedString("common_close_button"))
    }

    @Test
    fun rawLoaderTakesTheTargetAsTheDocument() {
        val document = """{"en": {"ban_title": "Banned"}}"""
        val loader = StringLoaderFactory.createLoaderForPair(GamebaseStringSourceType.RAW to document)

        // For RAW, the target string is itself the document, so the future hands it back
        // unchanged.
        assertEquals(document, loader.loadWithStringFuture(context, document))
        assertEquals("Banned", loader.loadWithResultBlocking(context, document).localizedStringContainer
            .getLanguage("en").getLocalizedString("ban_title"))
    }

    @Test
    fun networkLoaderFetchesTheDocumentFromAServer() {
        server.enqueue(MockResponse().setBody("""{"ja": {"common_close_button": "閉じる"}}"""))

        val result = load(GamebaseStringSourceType.NETWORK, server.url("/strings.json").toString())

        assertTrue(result.isSuccess())
        assertEquals("閉じる", result.localizedStringContainer.getLanguage("ja").getLocalizedString("common_close_button"))
        // The recorded request path shows the loader fetched exactly the URL it was given.
        assertEquals("/strings.json", server.takeRequest().path)
    }

    @Test
    fun missingSourcesGiveNoStringsAndWarnOnlyWhenNotSilent() {
        // Two 404 responses, one for each pass of the silence loop, because only the first NETWORK
        // target reaches the server; "not a url" fails before any request is made.
        server.enqueue(MockResponse().setResponseCode(404))
        server.enqueue(MockResponse().setResponseCode(404))
        val missing = listOf(
            GamebaseStringSourceType.FILE to "nosuchstrings.json",
            GamebaseStringSourceType.ASSET to "Gamebase/nosuchstrings.json",
            GamebaseStringSourceType.NETWORK to server.url("/missing.json").toString(),
            GamebaseStringSourceType.NETWORK to "not a url",
        )
        for (silence in listOf(true, false)) {
            ShadowLog.clear()
            for ((type, target) in missing) {
                val result = load(type, target, silence)
                assertFalse("$type $target", result.isSuccess())
                assertTrue(result.localizedStringContainer.getLanguageCodes().isEmpty())
            }
            // A non-silent pass logs as many warnings under this tag as there are missing targets,
            // four here, and a silent pass logs none.
            val warnings = ShadowLog.getLogsForTag("GamebaseStringLoader").size
            assertEquals(if (silence) 0 else missing.size, warnings)
        }
    }
}
