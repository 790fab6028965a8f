package com.pridalio.android.gamebase.terms

import android.app.Activity
import android.webkit.WebView
import com.pridalio.android.gamebase.R
import com.pridalio.android.gamebase.TermsStaticWrapper
import com.pridalio.android.gamebase.base.PreferencesUtil
import com.pridalio.android.gamebase.base.data.GamebaseDataContainer
import com.pridalio.android.gamebase.terms.data.GamebaseQueryTermsResult
import com.pridalio.android.gamebase.terms.data.GamebaseTermsContent
import com.pridalio.android.gamebase.terms.data.GamebaseUpdateTermsConfiguration
import gameserver.GameServer
import java.net.URLEncoder
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stabilitylogger.ReportLoggerFactory
import testutil.clientLoads
import testutil.Delivered
import testutil.idleMainUntil
import testutil.loginAsGuest
import testutil.resetGamebase
import testutil.startGamebase
import testutil.stopGamebase

@RunWith(RobolectricTestRunner::class)
class TermsTest {
    private val server = GameServer()
    private val termsUrl = "https://example.com/terms"
    /**
     * The server should store these contents with termsSeq added, as the assertions built from
     * this string check.
     */
    private val agreedContents = """{"contents":[{"termsContentSeq":11,"agreed":true},{"termsContentSeq":12,"agreed":false}]}"""

    /** What the terms page loads when the user agrees to terms 1, with push and ads but not at night. */
    private val agreement = "gamebase://termsclose?termsseq=1&termsversion=1.0&showtermsflag=false&agreepush=2&queryterms=" +
            URLEncoder.encode(agreedContents, "utf-8")

    /**
     * Each test starts its own Gamebase, which is stopped here so no state carries over.
     */
    @After
    fun tearDown() = stopGamebase(server)

    /**
     * This edits the launching answer, so it only takes effect for a Gamebase started afterwards
     * (see the reset before the restart below).
     */
    private fun launchingTerms(termsUrl: String?, showTermsFlag: Boolean) {
        server.launching.getJSONObject("launching").getJSONObject("app")
            .put("termsService", JSONObject().put("termsUrl", termsUrl).put("showTermsFlag", showTermsFlag))
    }

    /**
     * This returns the pending result without awaiting it, so the test can drive the page before
     * the callback arrives.
     */
    private fun showTerms(activity: Activity?, configuration: GamebaseTermsConfiguration? = null) =
        Delivered<GamebaseDataContainer>().also { result -> TermsStaticWrapper.showTerms(activity, configuration) { data, e -> result.set(data, e) } }

    private fun updateTerms(activity: Activity, configuration: GamebaseUpdateTermsConfiguration?) =
        Delivered<Unit>().also { result -> TermsStaticWrapper.updateTerms(activity, configuration) { e -> result.set(Unit, e) } }

    /**
     * Nothing has to happen between call and answer, so this one awaits at once.
     */
    private fun queryTerms(activity: Activity) =
        Delivered<GamebaseQueryTermsResult>().also { result -> TermsStaticWrapper.queryTerms(activity) { data, e -> result.set(data, e) } }.await()

    /** The terms page the popup put over the activity, once it started loading. */
    private fun termsPage(activity: Activity): WebView {
        // Robolectric's WebView only records the URL it was asked to load, so the test waits for
        // that and then tells the client the page started.
        idleMainUntil { activity.findViewById<WebView>(R.id.webview)?.let { shadowOf(it).lastLoadedUrl } != null }
        return activity.findViewById<WebView>(R.id.webview)!!.also {
            shadowOf(it).webViewClient.onPageStarted(it, shadowOf(it).lastLoadedUrl, null)
        }
    }

    /**
     * The popup has closed once its WebView has left the activity's views.
     */
    private fun popupClosed(activity: Activity) = idleMainUntil { activity.findViewById<WebView>(R.id.webview) == null }

    /**
     * The !! fails the test if the server has no such user.
     */
    private fun agreements(userId: String?) = server.users[userId]!!.termsAgreements

    @Test
    fun queryTermsReturnsTheServersTerms() {
        val activity = startGamebase(server)
        loginAsGuest(activity)
        val terms = queryTerms(activity)
        assertNull(terms.error)
        assertEquals(1, terms.data!!.termsSeq)
        assertEquals("1.0", terms.data!!.termsVersion)
        // Both contents start out not agreed on a fresh guest.
        assertEquals(listOf(11 to false, 12 to false), terms.data!!.contents.map { it.termsContentSeq to it.agreed })
    }

    @Test
    fun showTermsOpensThePageAndSendsTheAgreementWhenThePageClosesIt() {
        launchingTerms(termsUrl, true)
        val activity = startGamebase(server)
        val userId = loginAsGuest(activity).userId
        // showTermsFlag true in the launching answer marks an update as required.
        assertTrue(TermsStaticWrapper.isTermsUpdateRequired())
        val shown = showTerms(activity)
        val page = termsPage(activity)
        assertEquals(termsUrl, shadowOf(page).lastLoadedUrl)
        // While one terms page is open, a second request is refused with 6925.
        assertEquals("a second terms page is refused", 6925, showTerms(activity).await().error?.code)

        // The page navigates to the close URL, and true means the client took it over instead of
        // loading it.
        assertTrue(page.clientLoads(agreement))
        // The showTerms result only arrives once the page closed through that URL, and its data is
        // a JSON string.
        val data = JSONObject(shown.await().data!!.data!!)
        assertNull(shown.error)
        assertTrue(data.getBoolean("isTermsUIOpened"))
        val push = data.getJSONObject("pushConfiguration")
        // agreepush=2 in the URL comes back as push and daytime ads on, night ads off.
        assertEquals(listOf(true, true, false), listOf("pushEnabled", "adAgreement", "adAgreementNight").map { push.getBoolean(it) })
        // The server gets exactly one agreement: the queryterms contents with the termsseq value
        // added.
        assertEquals(JSONObject(agreedContents).put("termsSeq", 1).toString(), agreements(userId).single().toString())
        popupClosed(activity)
        // After the agreement, no update is required any more.
        assertFalse(TermsStaticWrapper.isTermsUpdateRequired())
    }

    @Test
    fun showTermsWithoutTermsToShowAnswersNotOpenedAndRefusesAForcedShowWithoutUrlOrAnActivity() {
        val activity = startGamebase(server)
        loginAsGuest(activity)
        val notShown = showTerms(activity).await()
        assertNull(notShown.error)
        // Without a termsService in launching, nothing is shown and the answer is not an error.
        assertFalse(JSONObject(notShown.data!!.data!!).getBoolean("isTermsUIOpened"))
        // Forcing the page with no terms URL is refused with 2001.
        assertEquals(2001, showTerms(activity, GamebaseTermsConfiguration(isForceShow = true)).await().error?.code)
        // Without an activity the call fails with code 3.
        assertEquals(3, showTerms(null).await().error?.code)
    }

    @Test
    fun anAgreementMadeBeforeLoginIsKeptAndSentWhenTheUserLogsIn() {
        launchingTerms(termsUrl, true)
        val activity = startGamebase(server)
        val shown = showTerms(activity)
        termsPage(activity).clientLoads(agreement)
        assertTrue(JSONObject(shown.await().data!!.data!!).getBoolean("isTermsUIOpened"))
        popupClosed(activity)
        // No user is logged in yet, so nothing has reached the server.
        assertTrue(server.users.values.all { it.termsAgreements.isEmpty() })

        val userId = loginAsGuest(activity).userId
        // The kept agreement is sent after login completes, asynchronously, so the test waits for
        // it.
        idleMainUntil { agreements(userId).isNotEmpty() }
        assertEquals(JSONObject(agreedContents).put("termsSeq", 1).toString(), agreements(userId).single().toString())
    }

    @Test
    fun aKeptAgreementToTermsTheServerNoLongerHasIsDroppedAndReportedAfterARestart() {
        launchingTerms(termsUrl, true)
        val activity = startGamebase(server)
        showTerms(activity).also { termsPage(activity).clientLoads(agreement) }.await()
        popupClosed(activity)
        // The server now only knows termsSeq 2, so the kept agreement for terms 1 no longer
        // matches.
        server.terms!!.put("termsSeq", 2)
        // The reset stands for a restart; the kept agreement stays in preferences.
        resetGamebase()

        val userId = loginAsGuest(startGamebase(server)).userId
        val logger = ReportLoggerFactory.getInstance().getLogger("stability-app-key")!!
        // The failed resend is logged to the stability logger, asynchronously, with the terms it
        // carried.
        idleMainUntil { logger.entries.any { it.stabilityCode == "GB_TERMS_UPDATE_RETRY_FAILED" } }
        assertEquals("1", logger.entries.last { it.stabilityCode == "GB_TERMS_UPDATE_RETRY_FAILED" }.fields["GBTermsSeq"])
        // The kept agreement is removed, so it is not retried on the next start.
        assertFalse(PreferencesUtil.contains("terms_update_payload"))
        assertTrue(agreements(userId).isEmpty())
    }

    @Test
    fun updateTermsSendsTheGivenContents() {
        val activity = startGamebase(server)
        val userId = loginAsGuest(activity).userId
        val contents = listOf(GamebaseTermsContent(11, true), GamebaseTermsContent(12, false))
        assertNull(updateTerms(activity, GamebaseUpdateTermsConfiguration(1, "1.0", contents)).await().error)
        assertEquals(JSONObject(agreedContents).put("termsSeq", 1).toString(), agreements(userId).single().toString())
    }

    @Test
    fun updateTermsRefusesNoConfigurationASecondCallWhileOneRunsAndTermsTheServerDoesNotHave() {
        val activity = startGamebase(server)
        val userId = loginAsGuest(activity).userId
        assertEquals(3, updateTerms(activity, null).await().error?.code)
        // Not awaited, so this request is still running when the next one is made.
        val stale = updateTerms(activity, GamebaseUpdateTermsConfiguration(7, "0.9", listOf(GamebaseTermsContent(11, true))))
        // A second update while one runs is refused with 6924.
        assertEquals(6924, updateTerms(activity, GamebaseUpdateTermsConfiguration(1, "1.0", emptyList())).await().error?.code)
        // The server has no terms 7, so the first update fails with 6101.
        assertEquals(6101, stale.await().error?.code)
        assertTrue(agreements(userId).isEmpty())
    }

    @Test
    fun isTermsUpdateRequiredFollowsTheLaunchingInformation() {
        // Launching is read at start, so terms added afterwards need a reset and a fresh start to
        // show.
        startGamebase(server)
        assertFalse(TermsStaticWrapper.isTermsUpdateRequired())
        launchingTerms(termsUrl, true)
        resetGamebase()
        startGamebase(server)
        assertTrue(TermsStaticWrapper.isTermsUpdateRequired())
    }

    @Test
    fun aQueryAnswerWithoutTermsIsAnError() {
        val activity = startGamebase(server)
        loginAsGuest(activity)
        // The server now answers the query without any terms.
        server.terms = null
        val answer = queryTerms(activity)
        // A missing terms object is an error, 6999, with no data.
        assertEquals(6999, answer.error?.code)
        assertNull(answer.data)
    }

    @Test
    fun aTermsPageThatFailsToLoadAnswersItsErrorAndCanBeShownAgain() {
        launchingTerms(termsUrl, true)
        val activity = startGamebase(server)
        val shown = showTerms(activity)
        val page = termsPage(activity)
        @Suppress("DEPRECATION")
        shadowOf(page).webViewClient.onReceivedError(page, -2, "host lookup failed", termsUrl)
        // A failed page load answers showTerms with 7003 and closes the popup.
        assertEquals(7003, shown.await().error?.code)
        popupClosed(activity)

        // The failed page left no open popup behind, so a new one is allowed.
        showTerms(activity)
        assertEquals(termsUrl, shadowOf(termsPage(activity)).lastLoadedUrl)
    }
}
