/*
 * Drives the public Gamebase entry points end to end against a GameServer under Robolectric. It
 * covers start-up and its launching data, a refused server, moving to a second server URL, guest
 * and provider logins, the thread callbacks arrive on, and the language and setting wrappers. Each
 * test starts the library through startGamebase, and tearDown stops it together with the server,
 * because the core provider, system info and web socket are reached through getInstance. Results
 * of asynchronous calls are caught in Delivered and awaited. The stability report is read back
 * from the logger of the app key "stability-app-key".
 */
package com.pridalio.android.gamebase

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Looper
import authprovider.AuthProviderConfiguration
import authprovider.AuthProviderCredential
import com.pridalio.android.gamebase.auth.data.AuthToken
import com.pridalio.android.gamebase.base.GamebaseException
import com.pridalio.android.gamebase.base.auth.AuthProvider
import com.pridalio.android.gamebase.launching.data.LaunchingInfo
import gameserver.GameServer
import launching.LaunchingInfoListener
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import okhttp3.mockwebserver.MockWebServer
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import stabilitylogger.ReportLogger
import stabilitylogger.ReportLoggerFactory
import testutil.Delivered
import testutil.configurationFor
import testutil.idleMainUntil
import testutil.stopGamebase
import testutil.startGamebase

@RunWith(RobolectricTestRunner::class)
class GamebaseTest {
    private val server = GameServer()

    @After
    fun tearDown() = stopGamebase(server)

    // What the start's stability report sent (its logger stand-in keeps the entries).
    private fun stabilityLog(): List<ReportLogger.Entry> {
        // A no-op is posted to internalReport and awaited for up to five seconds, so the entries
        // are read after report work queued there before it.
        val loaded = CountDownLatch(1)
        GamebaseCoreProvider.getInstance().internalReport!!.post { loaded.countDown() }
        assertTrue(loaded.await(5, TimeUnit.SECONDS))
        return ReportLoggerFactory.getInstance().getLogger("stability-app-key")!!.entries
    }

    /**
     * Both helpers block on Delivered until the callback comes; logout has no data, so Unit marks
     * its answer.
     */
    private fun login(activity: Activity, provider: String) =
        Delivered<AuthToken>().also { result -> Gamebase.login(activity, provider) { token, error -> result.set(token, error) } }.await()

    private fun logout(activity: Activity) =
        Delivered<Unit>().also { result -> Gamebase.logout(activity) { error -> result.set(Unit, error) } }.await()

    @Test
    fun initializeFetchesLaunchingAndHandsItToItsListeners() {
        val heard = mutableListOf<LaunchingInfo>()
        val listener = object : LaunchingInfoListener {
            override fun onLaunchingInfoUpdate(launchingInfo: LaunchingInfo) {
                heard.add(launchingInfo)
            }
        }
        // The listener goes on the shared provider before the start and is removed in finally, so
        // a failing start does not leave it hearing later tests.
        GamebaseCoreProvider.getInstance().launchingInfoListeners.add(listener)
        try {
            startGamebase(server)
        } finally {
            GamebaseCoreProvider.getInstance().launchingInfoListeners.remove(listener)
        }

        assertTrue(Gamebase.isInitialized())
        // single() also checks that the start handed launching data to its listeners exactly once.
        assertEquals("GAME", heard.single().appTypeCode)
        val systemInfo = GamebaseSystemInfo.getInstance()
        assertEquals(listOf("app-1", "1.2.3", "1.0", "beta", "GG"),
            listOf(systemInfo.appId, systemInfo.appVersion, systemInfo.serverApiVersion, systemInfo.zoneType, systemInfo.storeCode))
        // Exactly one getLaunching request may reach the server, and it carries the
        // configuration's app version as clientVersion.
        val launchingRequest = server.received.single { it.getJSONObject("header").getString("apiId") == "getLaunching" }
        assertEquals("1.2.3", launchingRequest.getJSONObject("parameter").getString("clientVersion"))

        // The report the start made has the launching stability (its app key decrypted) and the configuration's zone.
        reportEvent("GamebaseTest", "zone")
        // The zone read back as "beta" from system info appears in the report field as "BETA".
        assertEquals(listOf("zone", "BETA"), stabilityLog().last().fields.let { listOf(it["GBErrorLog"], it["GBLaunchingZone"]) })
    }

    @Test
    fun initializeWithoutAServerFailsAndLeavesTheLibraryNotInitialized() {
        // A MockWebServer is started only to get a free address and is shut down at once, so
        // connecting to its ws URL is refused.
        val refused = MockWebServer().apply { start() }
        val refusedUrl = refused.url("/ws").toString().replaceFirst("http", "ws")
        refused.shutdown()
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val configuration = GamebaseConfiguration("app-1", "1.2.3", "1.0", listOf(refusedUrl))

        val started = Delivered<LaunchingInfo>()
        Gamebase.initialize(activity, configuration) { info, error -> started.set(info, error) }

        // A failed start leaves no display language, and a guest login afterwards fails with code
        // 1.
        assertNotNull(started.await().error)
        assertFalse(Gamebase.isInitialized())
        assertNull(LanguageStaticWrapper.getDisplayLanguageCode())
        assertEquals(1, login(activity, Gamebase.GUEST).error?.code)
    }

    @Test
    fun aRequestAfterTheFirstServerDropsConnectsToTheSecondAndTheReportHearsTheChange() {
        val first = GameServer()
        // The socket is connected to first, which is listed before server; closing it and waiting
        // until the socket reports the drop makes the next request find another URL.
        val activity = startGamebase(server, GamebaseConfiguration("app-1", "1.2.3", "1.0", listOf(first.url, server.url), "beta", "GG"))
        first.close()
        idleMainUntil { !GamebaseWebSocket.getInstance().isConnected() }

        assertNull(login(activity, Gamebase.GUEST).error)
        assertEquals("idPLogin", server.received.last().getJSONObject("header").getString("apiId"))
        // The report gets a CHANGE_DOMAIN entry naming the URL the socket moved to.
        assertTrue(stabilityLog().any { it.stabilityCode.contains("CHANGE_DOMAIN") && it.fields["GBDomain"] == server.url })
    }

    @Test
    fun guestLoginKeepsItsUserAcrossLogoutAndLoginAgain() {
        val activity = startGamebase(server)
        // Entries are counted before and after the login, so entries left by the start itself
        // don't matter.
        val reportedLogins = { stabilityLog().filter { it.stabilityCode == "GB_AUTH_LOGIN_SUCCESS" } }
        val loginsBefore = reportedLogins().size

        val first = login(activity, Gamebase.GUEST)
        assertNull(first.error)
        // The login's entry names the user who logged in.
        assertEquals(listOf(loginsBefore + 1, first.data!!.userId), reportedLogins().let { listOf(it.size, it.last().userFields["GBLastLoggedInUserID"]) })
        assertEquals(first.data!!.userId, Gamebase.getUserID())
        assertEquals(first.data!!.accessToken, Gamebase.getAccessToken())
        assertEquals(Gamebase.GUEST, Gamebase.getLastLoggedInProvider())

        assertNull(logout(activity).error)
        assertNull(Gamebase.getUserID())
        assertNull(Gamebase.getAccessToken())
        // Logout also reaches the server, which clears the token it holds for that user; a second
        // logout with nobody logged in answers code 2.
        assertNull("the server ended the token", server.users[first.data!!.userId]!!.accessToken)
        assertEquals(2, logout(activity).error?.code)

        // Logging in as guest again gets the same user but a newly issued token.
        val again = login(activity, Gamebase.GUEST)
        assertEquals(first.data!!.userId, again.data!!.userId)
        assertNotEquals(first.data!!.accessToken, again.data!!.accessToken)
    }

    @Test
    fun aLoginAnsweredWhileTheMainThreadIsBusyCallsBackOnTheMainThread() {
        val activity = startGamebase(server)
        var calledOn: Thread? = null
        // Under Robolectric the test runs on the main thread, so sleeping here keeps the main
        // looper from running what the answer posts until idleMainUntil runs it.
        Gamebase.login(activity, Gamebase.GUEST) { _, _ -> calledOn = Thread.currentThread() }
        // Busy when the answer comes and still busy a second later.
        Thread.sleep(2500)
        idleMainUntil { calledOn != null }
        assertEquals(Looper.getMainLooper().thread, calledOn)
    }

    @Test
    fun loginThroughAHandedInProviderSendsItsCredential() {
        // Putting idP.test.clientId into the server's launching data lets the provider's
        // initialize receive "client-1" in its configuration.
        val provider = TestProvider()
        server.launching.getJSONObject("launching").getJSONObject("app")
            .put("idP", JSONObject().put("test", JSONObject().put("clientId", "client-1")))
        val activity = startGamebase(server, configurationFor(server, mapOf("test" to provider)))

        // The credential the provider returns goes to the server as payload.credential, where its
        // access_token is checked.
        provider.answer = { callback -> callback.onSuccess(AuthProviderCredential(mapOf("provider_name" to "test", "access_token" to "account-7")), null) }
        val token = login(activity, "test")
        assertNull(token.error)
        assertEquals("client-1", provider.clientId)
        assertEquals("test", Gamebase.getLastLoggedInProvider())
        assertEquals("account-7", server.received.last().getJSONObject("payload").getJSONObject("credential").getString("access_token"))

        // A cancelled provider login fails with 3001, and a provider name with no handed-in
        // provider answers 3.
        provider.answer = { callback -> callback.onCancel(null) }
        assertEquals(3001, login(activity, "test").error?.code)
        assertEquals(3, login(activity, "unknown").error?.code)
    }

    @Test
    fun displayLanguageAndClientSettingAfterInitialize() {
        startGamebase(server)

        // The code set through the wrapper is the one Gamebase itself reports.
        LanguageStaticWrapper.setDisplayLanguageCode("ko")
        assertEquals("ko", LanguageStaticWrapper.getDisplayLanguageCode())
        assertEquals("ko", Gamebase.getDisplayLanguageCode())

        SettingStaticWrapper.setEnabled(true)
        assertTrue(SettingStaticWrapper.isEnabled())
        SettingStaticWrapper.setEnabled(false)
        assertFalse(SettingStaticWrapper.isEnabled())
    }

    /**
     * The login outcome is whatever answer does with the callback; the default never calls it, and
     * the other getters answer with nothing. initialize keeps the client id it is handed so the
     * test can check it.
     */
    private class TestProvider : AuthProvider {
        var answer: (AuthProvider.LoginCallback) -> Unit = {}
        var clientId: String? = null
        override fun getError(): GamebaseException? = null
        override fun isSupported() = true
        override fun getProviderName() = "test"
        override fun getUserId(): String? = null
        override fun getPassword(): String? = null
        override fun getAccessToken(): String? = null
        override fun initialize(applicationContext: Context, authProviderConfiguration: AuthProviderConfiguration) {
            clientId = authProviderConfiguration.getClientId()
        }
        override fun login(activity: Activity, authProviderConfiguration: AuthProviderConfiguration, callback: AuthProvider.LoginCallback?) {
            answer(callback!!)
        }
        override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {}
        override fun logout(activity: Activity?, callback: AuthProvider.LogoutCallback?) {}
        override fun withdraw(activity: Activity, callback: AuthProvider.WithdrawCallback?) {}
    }
}
