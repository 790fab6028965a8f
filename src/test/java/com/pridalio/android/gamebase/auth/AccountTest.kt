/*
 * Robolectric tests cover the auth wrapper's account flows against a fake game server: withdrawal,
 * temporary withdrawal, IdP mapping, the ban popup with its detail page, and web-view login
 * through a member login provider. done and token block until their callback answers. login
 * returns its holder, so a test can first drive the activities the login starts. Results of those
 * activities are handed back by hand with receiveResult. GameActivity forwards them to
 * Gamebase.onActivityResult, which is how the login and ban pages report back. Server users,
 * accounts, bans and received requests are edited or read directly to set up and check each case.
 */
package com.pridalio.android.gamebase.auth

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.os.Parcel
import android.view.View
import android.webkit.WebView
import com.pridalio.android.gamebase.AuthStaticWrapper
import com.pridalio.android.gamebase.Gamebase
import com.pridalio.android.gamebase.GamebaseCallback
import com.pridalio.android.gamebase.GamebaseDataCallback
import com.pridalio.android.gamebase.R
import com.pridalio.android.gamebase.auth.activity.MemberWebViewLoginActivity
import com.pridalio.android.gamebase.auth.data.AuthToken
import com.pridalio.android.gamebase.auth.data.TemporaryWithdrawalInfo
import com.pridalio.android.gamebase.auth.mapping.data.ForcingMappingTicket
import com.pridalio.android.gamebase.base.GamebaseException
import com.pridalio.android.gamebase.base.ValueObject
import com.pridalio.android.gamebase.webview.WebViewActivity
import com.pridalio.android.gamebase.webviewconfig.GamebaseWebViewConfiguration
import gameserver.GameServer
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import testutil.clientLoads
import testutil.Delivered
import testutil.configurationFor
import testutil.idleMainUntil
import testutil.loginAsGuest
import testutil.startGamebase
import testutil.stopGamebase

@RunWith(RobolectricTestRunner::class)
class AccountTest {
    /**
     * Fake server whose maps and request log the tests change and inspect directly.
     */
    private val server = GameServer()

    @After
    fun tearDown() = stopGamebase(server)

    /** A game's activity that hands its results on, as the game does. */
    class GameActivity : Activity() {
        // Passes every result on to Gamebase; this is the path by which pages the SDK starts for
        // result from this activity get back to it.
        override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
            Gamebase.onActivityResult(requestCode, resultCode, data)
        }
    }

    /** A web-view login provider, as a game writes one. */
    class MemberLogin : AuthMemberWebViewLoginBase()

    /**
     * setup() takes the activity through create, start and resume, so it can start activities and
     * show dialogs.
     */
    private fun game() = Robolectric.buildActivity(GameActivity::class.java).setup().get()

    /**
     * Runs a call that takes a GamebaseCallback and waits for it, returning the holder so its
     * error can be checked.
     */
    private fun done(call: (GamebaseCallback) -> Unit) =
        Delivered<Unit>().also { result -> call { error -> result.set(Unit, error) } }.await()

    private fun token(call: (GamebaseDataCallback<AuthToken>) -> Unit) =
        Delivered<AuthToken>().also { result -> call { token, error -> result.set(token, error) } }.await()

    /**
     * Does not await, so the test can answer started pages and dialogs before waiting on the
     * result.
     */
    private fun login(activity: Activity, provider: String) = Delivered<AuthToken>().also { result ->
        Gamebase.login(activity, provider) { token, error -> result.set(token, error) }
    }

    @Test
    fun withdrawRemovesTheUserAndEndsTheSessionSoTheNextGuestLoginIsANewUser() {
        val activity = startGamebase(server)
        val user = loginAsGuest(activity)

        assertNull(done { AuthStaticWrapper.withdraw(activity, it) }.error)
        // Withdrawal deletes the user on the server, not only on the device.
        assertFalse(server.users.containsKey(user.userId))
        assertNull(Gamebase.getUserID())
        // With the session ended, the next guest login creates a different user.
        assertNotEquals(user.userId, loginAsGuest(activity).userId)
    }

    @Test
    fun withdrawOfAUserTheServerNoLongerHasSucceedsAndWithdrawWithoutALoginFails() {
        val activity = startGamebase(server)
        // Deletes the user only on the server, so the client still holds a session the server no
        // longer knows.
        server.users.remove(loginAsGuest(activity).userId)

        // This still succeeds and clears the local user.
        assertNull(done { AuthStaticWrapper.withdraw(activity, it) }.error)
        assertNull(Gamebase.getUserID())
        // A second withdraw with no login fails with code 2.
        assertEquals(2, done { AuthStaticWrapper.withdraw(activity, it) }.error?.code)
    }

    @Test
    fun temporaryWithdrawalComesBackWithTheTokenAndCancelRemovesIt() {
        val activity = startGamebase(server)
        loginAsGuest(activity)

        val info = Delivered<TemporaryWithdrawalInfo>()
        AuthStaticWrapper.requestTemporaryWithdrawal(activity) { data, error -> info.set(data, error) }
        // The grace period is a time in milliseconds later than now.
        assertTrue(info.await().data!!.gracePeriodDate > System.currentTimeMillis())
        // A later login returns the same grace period in its token, so the withdrawal state is
        // kept on the server.
        assertEquals(info.data!!.gracePeriodDate, loginAsGuest(activity).getTemporaryWithdrawalInfo()?.gracePeriodDate)

        assertNull(done { AuthStaticWrapper.cancelTemporaryWithdrawal(activity, it) }.error)
        assertNull(loginAsGuest(activity).getTemporaryWithdrawalInfo())
        // Cancelling again is an error rather than a no-op.
        val nothingToCancel = done { AuthStaticWrapper.cancelTemporaryWithdrawal(activity, it) }.error!!
        assertEquals(-4100404, nothingToCancel.code)
        assertTrue(nothingToCancel.message!!.startsWith("cancelTemporaryWithdrawal failed"))
    }

    @Test
    fun mappingListsTheProviderAnAccountOfAnotherUserIsForcedWithItsTicketAndRemovingDropsIt() {
        val activity = startGamebase(server)
        val user = loginAsGuest(activity)

        // Credentials use the keys provider_name and access_token. The server keys accounts as
        // provider:token, as the entry for other:account-2 shows.
        val mapped = token { AuthStaticWrapper.addMappingWithCredential(activity, mapOf("provider_name" to "test", "access_token" to "account-1"), it) }
        // Sorted, since the order of idPList is not checked.
        assertEquals(listOf("guest", "test"), mapped.data!!.idPList!!.sorted())

        // A second user owns other:account-2, so mapping that account to the current user is
        // refused.
        server.users["user-b"] = GameServer.User("user-b", null)
        server.accounts["other:account-2"] = "user-b"
        val refused = token { AuthStaticWrapper.addMappingWithCredential(activity, mapOf("provider_name" to "other", "access_token" to "account-2"), it) }
        // The refusal carries a JSON ticket as an extra, naming the user who holds the account.
        val ticket = ValueObject.fromJson(refused.error!!.getExtraString("forcingMappingTicket"), ForcingMappingTicket::class.java)
        assertEquals("user-b", ticket.mappedUserId)
        // Forcing with the ticket moves the account over, so the list gains other.
        assertEquals(listOf("guest", "other", "test"), token { AuthStaticWrapper.addMappingForcibly(activity, ticket, it) }.data!!.idPList!!.sorted())
        // The account now points to the current user instead of user-b.
        assertEquals(user.userId, server.accounts["other:account-2"])

        assertEquals(listOf("guest", "other"), token { AuthStaticWrapper.removeMapping(activity, "test", it) }.data!!.idPList!!.sorted())
    }

    @Test
    fun aBannedUsersLoginShowsTheBanPopupWhoseDetailPageGetsTheBanAndClosingItAnswersTheLogin() {
        // Started before the game activity so Gamebase is ready; its returned activity is not
        // used.
        startGamebase(server)
        val game = game()
        val user = loginAsGuest(game)
        // The ban is added after a first login, so only the second login meets it.
        server.users[user.userId]!!.ban = JSONObject().put("userId", user.userId).put("banType", "PERMANENT")
            .put("message", "cheating").put("csUrl", "https://example.com/cs")

        val banned = login(game, Gamebase.GUEST)
        // The popup comes from posted work, so the test idles until it exists.
        idleMainUntil { ShadowAlertDialog.getLatestAlertDialog() != null }
        val popup = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals("Account Suspended", shadowOf(popup).title)
        assertEquals("This account has been suspended.", shadowOf(popup).message)
        assertEquals("Details", popup.getButton(AlertDialog.BUTTON_POSITIVE).text)
        // Details starts the ban detail page for result from the game activity.
        popup.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idleMainUntil { shadowOf(game).peekNextStartedActivityForResult() != null }
        val detail = shadowOf(game).nextStartedActivityForResult.intent
        // The detail intent is read back into a web-view configuration to check the URL of the
        // bundled page.
        assertEquals("file:///android_asset/Gamebase/html/ban/default-gamebase-banInfo.html", GamebaseWebViewConfiguration(detail).url)
        // The page ships in the library's assets.
        assertTrue(game.assets.open("Gamebase/html/ban/default-gamebase-banInfo.html").bufferedReader().use { it.readText() }.contains("setBanInfo"))
        // Across the process boundary, as the system hands the intent on.
        val parcel = Parcel.obtain().apply { detail.writeToParcel(this, 0); setDataPosition(0) }
        // The intent is written to a Parcel and read back before starting WebViewActivity, so the
        // configuration must survive parceling.
        val page = Robolectric.buildActivity(WebViewActivity::class.java, Intent.CREATOR.createFromParcel(parcel)).setup().get()
        // Idles until the page has loaded a URL into its web view.
        idleMainUntil { page.findViewById<WebView>(R.id.webview)?.let { shadowOf(it).lastLoadedUrl } != null }
        val webView = page.findViewById<WebView>(R.id.webview)!!
        // The page's client must handle the getBanInfo URL. It answers by evaluating setBanInfo
        // with the ban as JSON.
        assertTrue(webView.clientLoads("gamebase://getBanInfo"))
        // Strips the setBanInfo( ) wrapper to parse its JSON argument.
        val info = JSONObject(shadowOf(webView).lastEvaluatedJavascript.removePrefix("setBanInfo(").removeSuffix(")"))
        // The PERMANENT ban type appears in the date field as Permanent.
        assertEquals(listOf(user.userId, "cheating", "Permanent"), listOf(info["userId"], info["reason"], info["date"]))

        page.findViewById<View>(R.id.close_button)!!.performClick()
        // Closing finishes the page with a result code, which is passed to the game as the system
        // would.
        shadowOf(game).receiveResult(detail, shadowOf(page).resultCode, null)
        // Returning from the page shows a new dialog in place of the popup.
        idleMainUntil { ShadowAlertDialog.getLatestAlertDialog() !== popup }
        // The login stays pending while the popup is shown again.
        assertFalse(banned.done)
        // The negative button ends the login, with code -4100403.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        assertEquals(-4100403, banned.await().error?.code)
    }

    /**
     * Adds two web-view IdPs to the launching data: member, with a client ID and a gamebase login
     * URL, and broken, with a client ID only. configurationFor binds both names to MemberLogin
     * instances; the member instance is the caller's, so its token can be read later. A guest
     * login follows, giving the returned game activity a session.
     */
    private fun startWithMemberLogin(member: MemberLogin): GameActivity {
        server.launching.getJSONObject("launching").getJSONObject("app").put("idP", JSONObject()
            .put("member", JSONObject().put("clientId", "client-1").put("loginUrls", JSONObject().put("gamebaseUrl", "https://login.example.com/login")))
            .put("broken", JSONObject().put("clientId", "client-2")))
        startGamebase(server, configurationFor(server, mapOf("member" to member, "broken" to MemberLogin())))
        return game().also { loginAsGuest(it) }
    }

    @Test
    fun webViewLoginShowsTheLoginPageAndLogsInWithTheTokenOfItsCallbackOrIsCancelled() {
        val member = MemberLogin()
        val game = startWithMemberLogin(member)

        val loggedIn = login(game, "member")
        // The login page activity is started at once, with no idling needed.
        val started = shadowOf(game).nextStartedActivityForResult.intent
        assertEquals(MemberWebViewLoginActivity::class.java.name, started.component?.className)
        val url = started.getStringExtra("url")!!
        // The URL is the configured login URL with the client ID added as a query parameter.
        assertTrue(url, url.startsWith("https://login.example.com/login?") && "clientId=client-1" in url)
        // Builds the page from the started intent, as the system would.
        val page = Robolectric.buildActivity(MemberWebViewLoginActivity::class.java, started).setup().get()
        val webView = page.findViewById<WebView>(R.id.webview)!!
        assertEquals(url, shadowOf(webView).lastLoadedUrl)
        // The client takes over a callback URL that carries accessToken and finishes the page with
        // the token in its result.
        assertTrue(webView.clientLoads("gamebase://toast.gamebase/auth?accessToken=member-token"))
        assertTrue(page.isFinishing)
        // The page's result goes to the game, which forwards it to the SDK.
        shadowOf(game).receiveResult(started, shadowOf(page).resultCode, shadowOf(page).resultIntent)

        assertNull(loggedIn.await().error)
        // The provider instance keeps the token from the callback.
        assertEquals("member-token", member.getAccessToken())
        // The last idPLogin request sent to the server carries the provider name and that token as
        // its credential.
        val credential = server.received.last { it.getJSONObject("header").getString("apiId") == "idPLogin" }
            .getJSONObject("payload").getJSONObject("credential")
        assertEquals(listOf("member", "member-token"), listOf(credential["provider_name"], credential["access_token"]))

        val cancelled = login(game, "member")
        // RESULT_CANCELED with no data gives code 3001.
        shadowOf(game).receiveResult(shadowOf(game).nextStartedActivityForResult.intent, Activity.RESULT_CANCELED, null)
        assertEquals(3001, cancelled.await().error?.code)
        // broken has no login URL, and its login fails with 3009.
        assertEquals(3009, login(game, "broken").await().error?.code)
    }

    @Test
    fun aLoginPageThatFailsToLoadOrACallbackWithoutATokenGives3009() {
        val game = startWithMemberLogin(MemberLogin())

        val failed = login(game, "member")
        val started = shadowOf(game).nextStartedActivityForResult.intent
        val page = Robolectric.buildActivity(MemberWebViewLoginActivity::class.java, started).setup().get()
        val webView = page.findViewById<WebView>(R.id.webview)!!
        // Calls the page client's deprecated error callback with code -2 for the loaded URL, as a
        // failed host lookup would.
        @Suppress("DEPRECATION")
        shadowOf(webView).webViewClient.onReceivedError(webView, -2, "host lookup failed", shadowOf(webView).lastLoadedUrl)
        // The page's result after the error is passed on unchanged.
        shadowOf(game).receiveResult(started, shadowOf(page).resultCode, shadowOf(page).resultIntent)
        val error = failed.await().error!!
        assertEquals(3009, error.code)
        // The web view's error code is kept as the code of the cause, and the login URL is
        // attached as an extra.
        assertEquals(-2, (error.cause as GamebaseException).code)
        assertEquals(started.getStringExtra("url"), error.getExtraString("loginUrl"))

        val noToken = login(game, "member")
        // An OK result whose intent has an authCode but no accessToken still fails with 3009.
        shadowOf(game).receiveResult(shadowOf(game).nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().putExtra("authCode", "code-1"))
        assertEquals(3009, noToken.await().error?.code)
    }
}
