/*
 * Drives the analytics, event-handler, observer and lifecycle paths end to end against the
 * GameServer fake. setUp starts the SDK on an activity and registers handler, which records every
 * GamebaseEventMessage into events. Most tests first log in as a guest, then act through
 * AnalyticsStaticWrapper, the core's analytics or server pushes. They then poll the main looper
 * with idleMainUntil until the fake's received requests, its per-user records or the heard lists
 * show the expected effect.
 */
package com.pridalio.android.gamebase

import analyticsevent.AnalyticsEventListener
import analyticsevent.GameUserDataListener
import android.app.Activity
import app.analytics2.LifecycleTracker
import com.pridalio.android.gamebase.analytics.data.GameUserData
import com.pridalio.android.gamebase.analytics.data.LevelUpData
import com.pridalio.android.gamebase.auth.data.AuthToken
import com.pridalio.android.gamebase.base.GamebaseError
import com.pridalio.android.gamebase.base.GamebaseException
import com.pridalio.android.gamebase.base.ForegroundTracker
import com.pridalio.android.gamebase.base.purchase.PurchasableReceipt
import com.pridalio.android.gamebase.event.GamebaseEventHandler
import com.pridalio.android.gamebase.event.data.GamebaseEventLoggedOutData
import com.pridalio.android.gamebase.event.data.GamebaseEventMessage
import com.pridalio.android.gamebase.observer.Observer
import com.pridalio.android.gamebase.observer.ObserverMessage
import gameserver.GameServer
import java.util.concurrent.CopyOnWriteArrayList
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog
import purchaseevent.PurchaseRequestListener
import stabilitylogger.ReportLoggerFactory
import testutil.Delivered
import testutil.idleMainUntil
import testutil.loginAsGuest
import testutil.resetGamebase
import testutil.stopGamebase
import testutil.startGamebase

@RunWith(RobolectricTestRunner::class)
class AnalyticsTest {
    private val server = GameServer()
    private val events = CopyOnWriteArrayList<GamebaseEventMessage>()
    private val handler = GamebaseEventHandler { events.add(it) }
    /**
     * Set in setUp to the activity that startGamebase returns, and used for each guest login.
     */
    private lateinit var activity: Activity

    @Before
    fun setUp() {
        activity = startGamebase(server)
        Gamebase.addEventHandler(handler)
    }

    @After
    fun tearDown() = stopGamebase(server)

    private fun login(): AuthToken = loginAsGuest(activity)

    /**
     * Read after startGamebase; the !! fails the test if the core holds no analytics.
     */
    private fun analytics() = GamebaseCoreProvider.getInstance().getAnalytics()!!

    /**
     * Filters the requests the fake server recorded by the apiId in their JSON header, for example
     * "setUserMeta".
     */
    private fun sent(apiId: String) = server.received.filter { it.getJSONObject("header").getString("apiId") == apiId }

    // Hears the level of each game user data sent, and the purchase requests with the user level.
    private class Heard : GameUserDataListener, PurchaseRequestListener {
        val levels = CopyOnWriteArrayList<Int?>()
        val purchases = CopyOnWriteArrayList<Pair<String?, Int?>>()
        override fun onSetGameUserData(level: Int?, userData: GameUserData?, gamebaseException: GamebaseException?) {
            levels.add(level)
        }
        override fun onRequestPurchase(
            iapAppKey: String, storeCode: String, itemSeq: Long?, gamebaseProductId: String?, payload: String?,
            receipt: PurchasableReceipt?, userLevel: Int?, gamebaseException: GamebaseException?
        ) {
            // Keeps only the receipt's payment sequence and the user level, so purchases compare
            // as simple pairs.
            purchases.add(receipt?.paymentSeq to userLevel)
        }
    }

    @Test
    fun setGameUserDataSendsTheMergedDataWithTheUsersToken() {
        AnalyticsStaticWrapper.setGameUserData(GameUserData(1))
        // Before login the call is refused: a message built from error code 2 is logged under
        // GamebaseAnalytics, and nothing reaches the server.
        assertTrue(ShadowLog.getLogsForTag("GamebaseAnalytics").any { it.msg.contains(GamebaseError.newErrorMessage(2)) })
        assertEquals(emptyList<JSONObject>(), sent("setUserMeta"))

        val token = login()
        val heard = Heard().also { analytics().addListener(it) }
        AnalyticsStaticWrapper.setGameUserData(GameUserData(3).apply { channelId = "channel-1" })
        // Each call waits for its own listener callback, so the second request is made after the
        // first has been answered.
        idleMainUntil { heard.levels.size == 1 }
        AnalyticsStaticWrapper.setGameUserData(GameUserData(4).apply { characterId = "hero" })
        idleMainUntil { heard.levels.size == 2 }

        assertEquals(listOf(3, 4), heard.levels)
        val request = sent("setUserMeta").last()
        assertEquals(token.accessToken, request.getJSONObject("header").getString("accessToken"))
        assertEquals(token.userId, request.getJSONObject("parameter").getString("userId"))
        // The stored meta keeps channelId from the first call and characterId from the second
        // beside level 4, so the SDK sends merged data rather than only the newest fields.
        val meta = server.users[token.userId]!!.userMeta!!
        assertEquals(listOf(4, "channel-1", "hero"), listOf(meta.getInt("userLevel"), meta.getString("channelId"), meta.getString("characterId")))
    }

    @Test
    fun traceLevelUpSendsLevelAndTimeAndTheStoredLevelFollows() {
        val token = login()
        AnalyticsStaticWrapper.setGameUserData(GameUserData(2).apply { classId = "mage" })
        // Waits for the first meta to be stored, so the level-up lands on top of meta that already
        // holds classId "mage".
        idleMainUntil { server.users[token.userId]!!.userMeta != null }
        AnalyticsStaticWrapper.traceLevelUp(LevelUpData(7, 1234L))
        idleMainUntil { server.users[token.userId]!!.userMeta!!.getInt("userLevel") == 7 }

        val meta = server.users[token.userId]!!.userMeta!!
        assertEquals(1234L, meta.getLong("levelUpTime"))
        assertEquals("mage", meta.getString("classId"))
        // The SDK's local user data takes the traced level too, not only the server copy.
        assertEquals(7, analytics().userData!!.userLevel)
    }

    @Test
    fun aCompletedPurchaseSendsItsPaymentSequenceAndAFailedOneNothing() {
        val token = login()
        val heard = Heard().also { analytics().addListener(it) }
        // Sets level 5 locally, so both purchase callbacks below carry userLevel 5.
        AnalyticsStaticWrapper.traceLevelUp(LevelUpData(5, 1L))
        val failed = GamebaseException("store", 4999, "failed")
        // The first purchase has an exception, so only pay-1 goes out with completePurchase; the
        // listener still hears both.
        analytics().onPurchase("iap-key", "GG", 1L, "gem", null, PurchasableReceipt("pay-0", 1.0, "CONSUMABLE"), failed)
        analytics().onPurchase("iap-key", "GG", 1L, "gem", null, PurchasableReceipt("pay-1", 1.0, "CONSUMABLE"), null)

        // Waits for a payment on the server; the failed one never appears there, so the list holds
        // pay-1 alone.
        idleMainUntil { server.users[token.userId]!!.payments.isNotEmpty() }
        assertEquals(listOf("pay-1"), server.users[token.userId]!!.payments)
        assertEquals(1, sent("completePurchase").size)
        assertEquals(listOf("pay-0" to 5, "pay-1" to 5), heard.purchases)
    }

    @Test
    fun serverPushesAndALoggedOutAnswerReachTheGamesHandlerUntilItIsRemoved() {
        val token = login()
        // A kickout push arrives as an event whose category joins serverPush with the capitalized
        // eventName, here serverPushTransferKickout, and whose data is the push payload.
        server.push(JSONObject().put("eventName", "transferKickout").put("pushType", "kickout").put("reason", "transferred"))
        idleMainUntil { events.any { it.category == "serverPushTransferKickout" } }
        assertEquals("transferred", JSONObject(events.single { it.category == "serverPushTransferKickout" }.data!!).getString("reason"))
        val heard = Heard().also { analytics().addListener(it) }
        // Another failure keeps the user logged in.
        val user = server.users.remove(token.userId)!!
        AnalyticsStaticWrapper.setGameUserData(GameUserData(1))
        idleMainUntil { heard.levels.isNotEmpty() }
        assertEquals(token.userId, Gamebase.getUserID())

        // The server ends the user's session: the next request is answered with 3011.
        server.users[user.userId] = user.apply { accessToken = null }
        AnalyticsStaticWrapper.setGameUserData(GameUserData(2))
        idleMainUntil { events.any { it.category == "loggedOut" } }

        // The 3011 answer has logged the user out, so getUserID is now null.
        assertNull(Gamebase.getUserID())
        val data = GamebaseEventLoggedOutData.from(events.single { it.category == "loggedOut" }.data)!!
        // The loggedOut data names the failing API with the server's message, and its extras hold
        // the original error as JSON.
        assertEquals("setUserMeta failed: The access token is not the user's.", data.message)
        assertEquals(3011, GamebaseException.from(JSONObject(data.extras!!).getString("error"))!!.code)

        // A removed handler hears nothing more; one that removes itself on the first event does not
        // keep the one added after it from hearing both kickout events.
        Gamebase.removeEventHandler(handler)
        Gamebase.addEventHandler(object : GamebaseEventHandler {
            override fun onReceive(message: GamebaseEventMessage) = Gamebase.removeEventHandler(this)
        })
        val later = CopyOnWriteArrayList<String>()
        Gamebase.addEventHandler { later.add(it.category) }
        val heardBefore = events.size
        server.push(JSONObject().put("eventName", "appKickout").put("pushType", "kickout"))
        // Each appKickout push gives two events: a message-received one and the kickout itself.
        idleMainUntil { later.size == 2 }
        assertEquals(setOf("serverPushAppKickoutMessageReceived", "serverPushAppKickout"), later.toSet())
        // events stays the same size because handler was removed before this push.
        assertEquals(heardBefore, events.size)
    }

    @Test
    fun aHeartbeatOfABannedUserReachesTheObserversAndTheReportAndLogsTheUserOut() {
        val token = login()
        val heard = CopyOnWriteArrayList<ObserverMessage?>()
        val observer = object : Observer {
            override fun onUpdate(message: ObserverMessage?) {
                heard.add(message)
            }
        }
        Gamebase.addObserver(observer)
        // The finally block removes the observer even when an assertion fails.
        try {
            // Setting ban on the stored user makes the next heartbeat report code 7. That reaches
            // the observers, an observerHeartbeat event, a logout and a stability report entry.
            server.users[token.userId]!!.ban = JSONObject().put("reason", "cheating")
            GamebaseCoreProvider.getInstance().heartbeat!!.send()
            idleMainUntil { events.any { it.category == "loggedOut" } }

            assertEquals(listOf("heartbeat" to 7), heard.map { it!!.type to it.data!!["code"] })
            assertEquals(7, JSONObject(events.single { it.category == "observerHeartbeat" }.data!!).getInt("code"))
            assertNull(Gamebase.getUserID())
            // Report entries are not there at once, so the test polls for the banned-member code.
            val report = ReportLoggerFactory.getInstance().getLogger("stability-app-key")!!
            idleMainUntil { report.entries.any { it.stabilityCode == "GB_EVENT_OBSERVER_BANNED_MEMBER" } }
        } finally {
            Gamebase.removeObserver(observer)
        }
    }

    @Test
    fun aLaunchingStatusChangeReachesObserversAndEventHandlersUntilRemoved() {
        login()
        val heard = CopyOnWriteArrayList<ObserverMessage?>()
        val observer = object : Observer {
            override fun onUpdate(message: ObserverMessage?) {
                heard.add(message)
            }
        }
        // Changes the launching status on the fake server, then resets and restarts the SDK so the
        // new status is read at start.
        val restartWithStatus = { code: Int ->
            server.launching.getJSONObject("launching").put("status", JSONObject().put("code", code))
            resetGamebase()
            startGamebase(server)
        }
        val statuses = { events.filter { it.category == "observerLaunching" }.map { JSONObject(it.data!!).getInt("code") } }
        Gamebase.addObserver(observer)
        try {
            // Status 503 reaches both the observer and an observerLaunching event.
            restartWithStatus(503)
            idleMainUntil { statuses().isNotEmpty() }
            assertEquals(listOf("launching" to 503), heard.map { it!!.type to it.data!!["code"] })
            assertEquals(listOf(503), statuses())

            // After removal the observer stays at one message, while the event handler still
            // receives the 200 status.
            Gamebase.removeObserver(observer)
            restartWithStatus(200)
            idleMainUntil { statuses().size == 2 }
            assertEquals(listOf(503, 200), statuses())
            assertEquals(1, heard.size)
        } finally {
            Gamebase.removeObserver(observer)
        }
    }

    @Test
    fun startingAndFinishingTheOnlyActivityReportsForegroundThenBackground() {
        login()
        val heard = CopyOnWriteArrayList<String>()
        val listener = object : ForegroundTracker.Listener {
            override fun onEnterForeground() {
                heard.add("foreground")
            }

            override fun onEnterBackground() {
                heard.add("background")
            }
        }
        LifecycleTracker.addListener(listener)
        try {
            // setup() takes the activity through to resumed, which gives the foreground call;
            // pause, stop and destroy of this only activity give the background call.
            val game = Robolectric.buildActivity(Activity::class.java).setup()
            assertEquals(listOf("foreground"), heard)
            game.pause().stop().destroy()
            assertEquals(listOf("foreground", "background"), heard)
        } finally {
            LifecycleTracker.removeListener(listener)
        }
    }
}
