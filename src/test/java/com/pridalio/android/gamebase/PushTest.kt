/*
 * Robolectric tests run the push wrapper against a fake game server whose launching data carries a
 * push app key. They check registration, the agreement and token queries, notification-permission
 * handling and how push events reach event handlers. Each test starts the SDK in setUp and stops
 * it in tearDown, so the launching entry has to be in place before startGamebase reads it.
 * Callback results are gathered into Delivered holders and awaited. Checks that depend on posted
 * main-thread work use idleMainUntil to run tasks until a condition holds.
 */
package com.pridalio.android.gamebase

import android.app.Activity
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.provider.Settings
import com.nhncloud.android.push.message.NhnCloudPushMessage
import com.pridalio.android.gamebase.auth.data.AuthToken
import com.pridalio.android.gamebase.base.PreferencesUtil
import com.pridalio.android.gamebase.base.activity.SimplePermissionsActivity
import com.pridalio.android.gamebase.base.push.PushConfiguration
import com.pridalio.android.gamebase.base.push.data.GamebaseNotificationOptions
import com.pridalio.android.gamebase.base.push.data.GamebasePushTokenInfo
import com.pridalio.android.gamebase.event.data.GamebaseEventMessage
import com.pridalio.android.gamebase.event.data.PushAction
import com.pridalio.android.gamebase.event.data.PushMessage
import com.pridalio.android.gamebase.push.GamebasePushInitProvider
import gameserver.GameServer
import java.util.concurrent.CopyOnWriteArrayList
import notification.NhnNotificationOptions
import notification.PushNotification
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import pushclient.CloudPush
import push.NhnPushTokenInfo
import stabilitylogger.ReportLoggerFactory
import testutil.Delivered
import testutil.idleMainUntil
import testutil.loginAsGuest
import testutil.stopGamebase
import testutil.startGamebase

@RunWith(RobolectricTestRunner::class)
class PushTest {
    /**
     * Fake server shared by setUp and tearDown; the SDK reads its launching JSON during
     * startGamebase.
     */
    private val server = GameServer()
    private lateinit var activity: Activity

    @Before
    fun setUp() {
        // Must come before startGamebase, because the push app key is taken from launching data.
        // The same value later shows up as the registered appKey, in the token info and in the
        // GBTCPushAppKey field of stability reports.
        server.launching.put("tcProduct", JSONObject().put("push", JSONObject().put("appKey", "push-app-key")))
        activity = startGamebase(server)
    }

    @After
    fun tearDown() = stopGamebase(server)

    private fun login() = loginAsGuest(activity)

    /**
     * Starts a registration and returns the holder without waiting, so a test can act first (such
     * as answering a permission request) and call await afterwards. Options default to null.
     */
    private fun register(configuration: PushConfiguration, options: GamebaseNotificationOptions? = null) =
        Delivered<Unit>().also { result ->
            PushStaticWrapper.registerPush(activity, configuration, options) { error -> result.set(Unit, error) }
        }

    /**
     * Waits for the enabled query and returns only its data, dropping any error.
     */
    private fun notificationEnabled() = Delivered<Boolean>().also { result ->
        PushStaticWrapper.queryNotificationEnabled(activity) { enabled, error -> result.set(enabled, error) }
    }.await().data

    /**
     * A getter, so each use reads the service from the current activity; tests toggle its shadow
     * to imitate device settings.
     */
    private val notificationManager get() = activity.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

    /**
     * Collects the stability codes logged under the stability app key whose GBTCPushAppKey field
     * equals the push app key, in the order the logger's entries hold them, so last() gives the
     * final one. The !! fails the test if that logger does not exist.
     */
    private fun reportedPushCodes() =
        ReportLoggerFactory.getInstance().getLogger("stability-app-key")!!.entries
            .filter { it.fields["GBTCPushAppKey"] == "push-app-key" }.map { it.stabilityCode }

    @Test
    fun registerPushKeepsTheAgreementAndTheOptionsAndTellsTheListener() {
        login()
        // Counted before registering, so the wait below reacts to a newly reported code rather
        // than an older one.
        val reportedBefore = reportedPushCodes().size
        val options = GamebaseNotificationOptions.newBuilder().enableForeground(true).enableBadge(false).setPriority(1)
            .setSoundFileName("defaultlocalizedstring").build()

        // The three agreement flags are pushEnabled, adAgreement and adAgreementNight in that
        // order, as the check of the registered token shows.
        assertNull(register(PushConfiguration(true, true, false), options).await().error)

        var registered: NhnPushTokenInfo? = null
        // The callback result is read on the next line, so this relies on the callback running
        // synchronously; otherwise registered stays null and the !! throws.
        CloudPush.queryTokenInfo(activity) { _, info -> registered = info }
        assertEquals(listOf(true, true, false), registered!!.agreement.let { listOf(it.pushEnabled, it.adAgreement, it.adAgreementNight) })
        assertEquals("push-app-key", registered!!.appKey)
        // A new process: the SDK forgot the options, and the provider starts again.
        PushNotification.setOptions(activity, NhnNotificationOptions.newDefaultOptions())
        // Running the provider again must restore the options the wrapper stored at registration.
        // They are compared by their string form, because a restored object is not the same
        // instance.
        Robolectric.setupContentProvider(GamebasePushInitProvider::class.java)
        assertEquals(options.toString(), PushStaticWrapper.getNotificationOptions(activity).toString())
        // The success report can be posted later than the callback, so main-thread tasks run until
        // a new entry appears.
        idleMainUntil { reportedPushCodes().size > reportedBefore }
        assertEquals("GB_PUSH_REGISTER_SUCCESS", reportedPushCodes().last())
    }

    @Test
    fun queriesAnswerTheRegisteredAgreementAndToken() {
        // A known ANDROID_ID is set before login so that deviceId can be checked as device-7.
        Settings.Secure.putString(activity.contentResolver, Settings.Secure.ANDROID_ID, "device-7")
        login()
        assertNull(register(PushConfiguration(true, false, true)).await().error)

        val configuration = Delivered<PushConfiguration>().also { result ->
            PushStaticWrapper.queryPush(activity) { data, error -> result.set(data, error) }
        }.await().data!!
        assertEquals(listOf(true, false, true), listOf(configuration.pushEnabled, configuration.adAgreement, configuration.adAgreementNight))
        assertNull("the token is no language code", configuration.displayLanguageCode)

        val tokenInfo = Delivered<GamebasePushTokenInfo>().also { result ->
            PushStaticWrapper.queryTokenInfo(activity) { data, error -> result.set(data, error) }
        }.await().data!!
        // Compares the wrapper's token with the token the push SDK itself holds; the assertion
        // runs inside the callback.
        CloudPush.queryTokenInfo(activity) { _, registered -> assertEquals(registered!!.token, tokenInfo.token) }
        // Provider type, app key and device ID come from the push provider, the launching data and
        // ANDROID_ID.
        assertEquals(listOf("FCM", "push-app-key", "device-7"), listOf(tokenInfo.providerType, tokenInfo.appKey, tokenInfo.deviceId))
        assertEquals(listOf(true, false, true), tokenInfo.agreement.let { listOf(it.pushEnabled, it.adAgreement, it.adAgreementNight) })
    }

    @Test
    fun notificationsAreEnabledAsTheDeviceSays() {
        // The shadow starts with notifications enabled, so the first query answers true.
        assertTrue(notificationEnabled()!!)
        shadowOf(notificationManager).setNotificationsEnabled(false)
        assertFalse(notificationEnabled()!!)
        // A channel the user turned off counts as disabled too.
        shadowOf(notificationManager).setNotificationsEnabled(true)
        // IMPORTANCE_NONE makes the channel blocked. The query returns false here even though the
        // app-wide flag is on, so it checks channels too.
        notificationManager.createNotificationChannel(NotificationChannel("off", "off", NotificationManager.IMPORTANCE_NONE))
        assertFalse(notificationEnabled()!!)
    }

    @Test
    fun registerBeforeLoginAnswersNotLoggedIn() {
        // Without login(), registration reports error code 2 through the callback.
        assertEquals(2, register(PushConfiguration(true, false, false)).await().error?.code)
    }

    @Test
    fun receivedAndClickedMessagesAndActionsReachTheEventHandlers() {
        login()
        // As the system does when the app's process starts.
        Robolectric.setupContentProvider(GamebasePushInitProvider::class.java)
        // A copy-on-write list, since handlers may add events from threads other than the test's.
        val events = CopyOnWriteArrayList<GamebaseEventMessage>()
        Gamebase.addEventHandler { events.add(it) }
        // Arguments are message ID, title, body and extras.
        val message = NhnCloudPushMessage("m-1", "Sale", "Today only", mapOf("item" to "sword"))

        // The true flag is the foreground state; it appears in the received extras as
        // isForeground: true.
        CloudPush.receive(message, true)
        PushNotification.click(message)
        PushNotification.act(com.nhncloud.android.push.listener.PushAction("REPLY", message, "thanks"))
        idleMainUntil { events.size == 3 }

        // Each event reaches the handlers on its own, so their order is not fixed.
        val data = events.associate { it.category to it.data!! }
        // associate keys by category, so duplicate categories would collapse. With three events
        // and three distinct keys, each category arrived exactly once.
        assertEquals(setOf("pushReceivedMessage", "pushClickMessage", "pushClickAction"), data.keys)
        // from parses the event's data string; the !! fails the test if parsing yields null.
        val (received, clicked) = listOf("pushReceivedMessage", "pushClickMessage").map { PushMessage.from(data[it]!!)!! }
        assertEquals(listOf("Sale", "Today only"), listOf(received.title, received.body))
        // Received extras are the original data plus isForeground. Comparing JSON strings also
        // fixes the key order: item, then isForeground.
        assertEquals(JSONObject().put("item", "sword").put("isForeground", true).toString(), JSONObject(received.extras!!).toString())
        assertEquals("sword", JSONObject(clicked.extras!!).getString("item"))
        val action = PushAction.from(data["pushClickAction"]!!)!!
        // The action keeps the reply text and the message it was attached to.
        assertEquals(listOf("REPLY", "thanks", "Sale"), listOf(action.actionType, action.userText, action.message?.title))
    }

    @Test
    fun disabledNotificationsAskForThePermissionAndADenialFailsTheRegistration() {
        login()
        // With notifications off, registration first asks for POST_NOTIFICATIONS through
        // SimplePermissionsActivity.
        shadowOf(notificationManager).setNotificationsEnabled(false)

        val asked = register(PushConfiguration(true, false, false))
        // The permission activity is started from posted work, so the test idles until it appears.
        idleMainUntil { shadowOf(activity).peekNextStartedActivityForResult() != null }
        val request = shadowOf(activity).nextStartedActivityForResult.intent
        assertEquals(SimplePermissionsActivity::class.java.name, request.component?.className)
        assertEquals(listOf("android.permission.POST_NOTIFICATIONS"), request.getStringArrayExtra(SimplePermissionsActivity.EXTRA_PERMISSIONS)!!.toList())
        // Answers with RESULT_OK and an empty Intent that holds no grant results; registration
        // then fails with code 5.
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, Intent())
        assertEquals(5, asked.await().error?.code)
        // The failure report can arrive after the callback, so the test idles for it.
        idleMainUntil { reportedPushCodes().lastOrNull() == "GB_PUSH_REGISTER_FAILED_PERMISSION" }

        // A configuration that does not ask fails at once.
        assertEquals(5, register(PushConfiguration(true, false, false, null, false)).await().error?.code)
    }

    @Test
    fun unreadableStoredOptionsDoNotStopTheProvider() {
        // Default options are set first, so assertSame can show later that this exact object was
        // kept.
        val options = NhnNotificationOptions.newDefaultOptions()
        PushNotification.setOptions(activity, options)
        // Stores text that is not valid JSON under gamebase.push.notification.options.
        PreferencesUtil.putString("gamebase.push.notification.options", "{not json")
        // Setting up the provider must not throw on the bad entry.
        Robolectric.setupContentProvider(GamebasePushInitProvider::class.java)
        assertSame("the SDK's options are left", options, PushNotification.getOptions(activity))
    }
}
