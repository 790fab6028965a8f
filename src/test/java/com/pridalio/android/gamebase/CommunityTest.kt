/*
 * Checks the community page against the GameServer fake. It covers openContact through
 * CommunityStaticWrapper with a forced URL, and openCommunity with the launching community URL
 * plus a ticket and device query values. It also covers the errors of requestCommunityURL. The
 * page loads in a WebView found by R.id.webview in the game activity, and shadowOf gives the URL
 * last loaded there. closes gathers each close callback's exception, which is null on a normal
 * close.
 */
package com.pridalio.android.gamebase

import android.net.Uri
import android.webkit.WebView
import com.pridalio.android.gamebase.base.GamebaseException
import com.pridalio.android.gamebase.community.CommunityConfiguration
import gameserver.GameServer
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stabilitylogger.ReportLoggerFactory
import testutil.Delivered
import testutil.idleMainUntil
import testutil.loginAsGuest
import testutil.startGamebase
import testutil.stopGamebase

@RunWith(RobolectricTestRunner::class)
class CommunityTest {
    private val server = GameServer()
    private val closes = mutableListOf<GamebaseException?>()

    @After
    fun tearDown() = stopGamebase(server)

    private fun forced(url: String) = CommunityConfiguration.newBuilder().setForcedURL(url).build()

    /**
     * Collects the callback's url and error into a Delivered and returns what await gives.
     */
    private fun requestUrl(userId: String?, configuration: CommunityConfiguration) = Delivered<String>().also { result ->
        GamebaseCoreProvider.getInstance().getCommunity()!!.requestCommunityURL(userId, configuration) { url, error -> result.set(url, error) }
    }.await()

    @Test
    fun openContactShowsTheForcedUrlInAPopupOneAtATime() {
        val activity = startGamebase(server)
        loginAsGuest(activity)
        CommunityStaticWrapper.openContact(activity, forced(""), closes::add)
        // An empty forced URL fails at once with code 3, before any page is shown.
        assertEquals(3, closes.single()?.code)

        CommunityStaticWrapper.openContact(activity, forced("https://community.example.com/board"), closes::add)
        idleMainUntil { activity.findViewById<WebView>(R.id.webview)?.let { shadowOf(it).lastLoadedUrl } != null }
        val webView = activity.findViewById<WebView>(R.id.webview)!!
        // Calls the client's onPageStarted by hand for the loaded URL; the URL last loaded must
        // stay the forced one.
        shadowOf(webView).webViewClient.onPageStarted(webView, shadowOf(webView).lastLoadedUrl, null)
        assertEquals("https://community.example.com/board", shadowOf(webView).lastLoadedUrl)

        // A second open while the page is shown is refused with 6933. The open page stays, and
        // closing it later calls back with null.
        CommunityStaticWrapper.openContact(activity, forced("https://community.example.com/other"), closes::add)
        idleMainUntil { closes.size == 2 }
        assertEquals(6933, closes[1]?.code)
        WebViewStaticWrapper.closeWebView(activity)
        idleMainUntil { closes.size == 3 }
        assertNull(closes[2])
    }

    @Test
    fun openCommunityShowsTheLaunchingUrlWithATicketAndTheDeviceValues() {
        val activity = startGamebase(server)
        val userId = loginAsGuest(activity).userId!!
        val configuration = CommunityConfiguration.newBuilder().setAdditionalURL("/notice")
            .setExtraData(mapOf("level" to "7")).setAdditionalParameters(mapOf("osCode" to "custom", "note" to "x".repeat(7500))).build()
        CommunityStaticWrapper.openCommunity(activity, configuration, closes::add)
        idleMainUntil { activity.findViewById<WebView>(R.id.webview)?.let { shadowOf(it).lastLoadedUrl } != null }
        val url = shadowOf(activity.findViewById<WebView>(R.id.webview)!!).lastLoadedUrl

        assertEquals("https://community.example.com/game/notice", url.substringBefore('?'))
        val query = Uri.parse(url)
        val ticket = server.tickets.getValue(query.getQueryParameter("ticket")!!)
        // The ticket the server issued is looked up by the query's ticket value; it holds the
        // user, the purpose and an expiry of 10.
        assertEquals(listOf(userId, "OpenCommunity", 10), listOf(ticket.get("userId"), ticket.get("purpose"), ticket.get("expiresIn")))
        assertEquals(listOf("OpenCommunity", userId, "GG", "1.2.3", "2.66.1", "{\"level\":\"7\"}", "custom"),
            listOf("purpose", "userId", "storeCode", "clientVersion", "sdkVersion", "extraData", "osCode").map { query.getQueryParameter(it) })
        // The over-long URL is reported without its query, which carries the ticket.
        val logger = ReportLoggerFactory.getInstance().getLogger("stability-app-key")!!
        val tooLong = { logger.entries.lastOrNull { it.fields["GBFunctionName"] == "GamebaseCommunity.requestCommunityURLInternal" } }
        idleMainUntil { tooLong() != null }
        assertEquals("https://community.example.com/game/notice", JSONObject(tooLong()!!.fields["txtGBWrongUsagePayload"].toString()).getString("URL"))
    }

    @Test
    fun aMissingCommunityUrlOrAFailedTicketGivesAnError() {
        // With no community URL in launching, both a plain request and one with an additional path
        // give 6931.
        server.launching.getJSONObject("launching").getJSONObject("app").remove("community")
        val activity = startGamebase(server)
        val userId = loginAsGuest(activity).userId!!
        assertEquals(6931, requestUrl(null, CommunityConfiguration.newBuilder().build()).error?.code)
        assertEquals(6931, requestUrl(null, CommunityConfiguration.newBuilder().setAdditionalURL("/notice").build()).error?.code)

        // Removing the user on the server makes ticket issue fail: the error is 6932, and its
        // cause carries the server's code -4100401.
        server.users.remove(userId)
        val error = requestUrl(userId, CommunityConfiguration.newBuilder().build()).error!!
        assertEquals(6932, error.code)
        assertEquals(-4100401, (error.cause as GamebaseException).code)
    }
}
