/*
 * Covers the customer-service URL and page through ContactStaticWrapper against the GameServer
 * fake. Each test may edit the fake's launching customerService entry before startGamebase reads
 * it. requestUrl turns the callback into a Delivered result. openContact starts a WebViewActivity,
 * which the test builds itself from the started intent, and closes records each close callback's
 * exception.
 */
package com.pridalio.android.gamebase

import android.net.Uri
import android.view.View
import android.webkit.WebView
import com.pridalio.android.gamebase.base.GamebaseException
import com.pridalio.android.gamebase.contact.ContactConfiguration
import com.pridalio.android.gamebase.webview.WebViewActivity
import gameserver.GameServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stabilitylogger.ReportLoggerFactory
import testutil.Delivered
import testutil.idleMainUntil
import testutil.loginAsGuest
import testutil.startGamebase
import testutil.stopGamebase

@RunWith(RobolectricTestRunner::class)
class ContactTest {
    private val server = GameServer()
    private val closes = mutableListOf<GamebaseException?>()
    /**
     * Points into the fake's launching JSON, so a put here changes what the SDK reads on its next
     * start.
     */
    private val customerService = server.launching.getJSONObject("launching").getJSONObject("app").getJSONObject("customerService")

    @After
    fun tearDown() = stopGamebase(server)

    /**
     * configuration defaults to null, and requestContactUrl is called with it as is.
     */
    private fun requestUrl(configuration: ContactConfiguration? = null) =
        Delivered<String?>().also { result -> ContactStaticWrapper.requestContactUrl(configuration) { url, error -> result.set(url, error) } }.await()

    @Test
    fun requestContactUrlGivesTheCustomerServiceUrlWithTheDeviceValuesAndATicket() {
        val activity = startGamebase(server)
        val userId = loginAsGuest(activity).userId!!
        // extraData arrives in the query as JSON, with the % kept as it is once decoded.
        val url = requestUrl(ContactConfiguration.newBuilder().setExtraData(mapOf("server" to "north", "bonus" to "50%")).build()).data!!

        assertEquals("https://cs.example.com/game", url.substringBefore('?'))
        val query = Uri.parse(url)
        val ticket = server.tickets.getValue(query.getQueryParameter("ticket")!!)
        assertEquals(listOf(userId, "OpenContact"), listOf(ticket.get("userId"), ticket.get("purpose")))
        assertEquals(listOf("OpenContact", userId, "GG", "1.2.3", "AOS", "{\"server\":\"north\",\"bonus\":\"50%\"}"),
            listOf("purpose", "userId", "storeCode", "clientVersion", "osCode", "extraData").map { query.getQueryParameter(it) })
    }

    @Test
    fun theGamesOwnPageIsGivenAsItIsWithoutALogin() {
        // The CUSTOM type returns the configured URL unchanged, with no login and no ticket
        // issued.
        customerService.put("type", "CUSTOM").put("url", "https://game.example.com/help?lang=en")
        startGamebase(server)
        assertEquals("https://game.example.com/help?lang=en", requestUrl().data)
        assertEquals(0, server.tickets.size)
    }

    @Test
    fun anInvalidTypeIsRefusedAndReported() {
        // An unknown type fails with 6941 and a stability report from requestContactURL whose
        // GBErrorLog quotes the type.
        customerService.put("type", "PHONE")
        loginAsGuest(startGamebase(server))
        assertEquals(6941, requestUrl().error?.code)
        val logger = ReportLoggerFactory.getInstance().getLogger("stability-app-key")!!
        idleMainUntil { logger.entries.any { it.fields["GBFunctionName"] == "GamebaseContact.requestContactURL" } }
        assertEquals("Invalid csType : \"PHONE\"", logger.entries.last { it.fields["GBFunctionName"] == "GamebaseContact.requestContactURL" }.fields["GBErrorLog"])
    }

    @Test
    fun openContactShowsThePageAndClosingItCallsBack() {
        val activity = startGamebase(server)
        loginAsGuest(activity)
        ContactStaticWrapper.openContact(activity, null, closes::add)
        idleMainUntil { shadowOf(activity).peekNextStartedActivity() != null }
        // Robolectric does not start activities itself, so the intent captured from the game
        // activity is built into a WebViewActivity here.
        val page = Robolectric.buildActivity(WebViewActivity::class.java, shadowOf(activity).nextStartedActivity).setup().get()
        idleMainUntil { page.findViewById<WebView>(R.id.webview)?.let { shadowOf(it).lastLoadedUrl } != null }
        assertEquals("https://cs.example.com/game", shadowOf(page.findViewById<WebView>(R.id.webview)).lastLoadedUrl.substringBefore('?'))

        // Clicking the close button ends the page and calls back with null.
        page.findViewById<View>(R.id.close_button)!!.performClick()
        idleMainUntil { closes.size == 1 }
        assertNull(closes.single())
    }

    @Test
    fun aFailedTicketOpensNoPageAndCallsBackWithTheError() {
        val activity = startGamebase(server)
        // With the user removed from the server, ticket issue fails: openContact calls back with
        // 6942 and starts no activity.
        server.users.remove(loginAsGuest(activity).userId)
        ContactStaticWrapper.openContact(activity, null, closes::add)
        idleMainUntil { closes.size == 1 }
        assertEquals(6942, closes.single()?.code)
        assertNull(shadowOf(activity).nextStartedActivity)
    }
}
