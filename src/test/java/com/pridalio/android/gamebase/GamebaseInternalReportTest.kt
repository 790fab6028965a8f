/*
 * Tests GamebaseInternalReport, which turns SDK events into stability entries in a ReportLogger
 * keyed by the stability app key. Each report is built with a LaunchingStability, a zone and a
 * project type. loadedReport then waits until a task posted on it runs, so the stability is loaded
 * before any event is sent. The tests check the fields entries carry, filtering by log level and
 * use flag, falling back to a cached stability, and the listener interfaces the report implements.
 * tearDown clears the core's report so that later tests do not report into it.
 */
package com.pridalio.android.gamebase

import app.callback.ApiResultListener
import com.pridalio.android.gamebase.observer.ObserverData
import com.pridalio.android.gamebase.base.GamebaseException
import com.pridalio.android.gamebase.base.PreferencesUtil
import com.pridalio.android.gamebase.base.push.GamebaseToastPushInitSettings
import com.pridalio.android.gamebase.launching.data.LaunchingStability
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import observerevent.ObserverListener
import push.init.PushInitListener
import stabilitylogger.ReportLogger
import stabilitylogger.ReportLoggerFactory

@RunWith(RobolectricTestRunner::class)
class GamebaseInternalReportTest {
    private val context = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() = PreferencesUtil.initialize(context)

    @After
    fun tearDown() {
        GamebaseCoreProvider.getInstance().internalReport = null
    }

    // A report made as the start makes it, once it has loaded its stability.
    private fun loadedReport(stability: LaunchingStability?): GamebaseInternalReport {
        val report = GamebaseInternalReport(context, stability, "real", "UNITY")
        val loaded = CountDownLatch(1)
        // The posted task runs after loading, so the latch counting down means the stability is in
        // place; the wait fails the test after 5 seconds.
        report.post { loaded.countDown() }
        assertTrue(loaded.await(5, TimeUnit.SECONDS))
        return report
    }

    private fun stability(appKey: String, logLevel: String = "DEBUG", useFlag: Boolean = true) =
        LaunchingStability(appKey, 7L, useFlag, false, logLevel)

    private fun logger(appKey: String): ReportLogger = ReportLoggerFactory.getInstance().getLogger(appKey)!!

    @Test
    fun reportEventAndLoginReachTheLoggerWithTheirCodesAndFields() {
        val report = loadedReport(stability("key-sent"))
        // As the library's files report, through the core's report.
        GamebaseCoreProvider.getInstance().internalReport = report
        // This is the top-level reportEvent, which reaches the logger through the core's
        // internalReport set just above.
        reportEvent("Gamebase.f", "wrong use")
        report.reportLoggedInEvent("guest", mapOf("thirdIdPCode" to "x"), null)

        // Takes the first two entries in sending order: the wrong-usage event, then the login.
        val (event, login) = logger("key-sent").entries
        assertEquals("GB_COMMON_WRONG_USAGE", event.stabilityCode)
        assertEquals("Common", event.category)
        assertEquals("Gamebase.f", event.fields["GBFunctionName"])
        assertEquals("wrong use", event.fields["GBErrorLog"])
        assertEquals("7", event.fields["GBInternalReportVersion"])
        assertEquals("UNITY", event.fields["GBProjectTypeCode"])
        // The zone "real" given at construction is sent upper-cased.
        assertEquals("REAL", event.fields["GBLaunchingZone"])
        assertEquals(context.packageName, event.fields["GBGameID"])
        assertEquals("GB_AUTH_LOGIN_SUCCESS", login.stabilityCode)
        assertEquals("guest", login.fields["GBLoginIDP"])
        assertEquals("Login", login.fields["GBSubCategory1"])
        assertEquals("x", login.fields["GBLoginThirdIDPCode"])
    }

    @Test
    fun nothingIsSentBelowTheLevelOrWithTheUseFlagsOff() {
        val report = loadedReport(stability("key-error", logLevel = "ERROR"))
        report.reportLoggedInEvent("guest", emptyMap(), null)
        // At level ERROR the successful login is dropped, and only the failed one is sent.
        report.reportLoggedInEvent("guest", emptyMap(), GamebaseException("auth", 3009, "failed"))
        assertEquals(listOf("GB_AUTH_LOGIN_FAILED"), logger("key-error").entries.map { it.stabilityCode })

        loadedReport(stability("key-off", useFlag = false)).reportEvent("Gamebase.f", "wrong use")
        assertTrue(logger("key-off").entries.isEmpty())
    }

    @Test
    fun withoutALaunchingStabilityTheCachedOneIsUsed() {
        loadedReport(stability("key-cached"))
        // The report built with no stability uses the one cached by the earlier report for
        // key-cached.
        loadedReport(null).reportEvent("Gamebase.f", "wrong use")

        assertEquals(listOf("GB_COMMON_WRONG_USAGE"), logger("key-cached").entries.map { it.stabilityCode })
    }

    @Test
    fun listenersReportWhatTheirPartsHandThemWithTheDataAsJson() {
        val report = loadedReport(stability("key-listeners"))
        (report as ApiResultListener).onResult(3, "v2", JSONObject(), GamebaseException("terms", 6923, "failed"))
        val denied = GamebaseException("push", 5, "denied")
        // The same denied push result sent twice yields one entry, as the total of 3 entries
        // shows.
        repeat(2) { (report as PushInitListener).onPushInitResult(GamebaseToastPushInitSettings("pk", "FCM"), null, null, denied) }
        (report as ObserverListener).onUnusableObserverDetect(ObserverData("heartbeat", 7))

        val (terms, push, observer) = logger("key-listeners").entries.also { assertEquals(3, it.size) }
        assertEquals("GB_TERMS_UPDATE_RETRY_FAILED", terms.stabilityCode)
        assertEquals("v2", terms.fields["GBTermsVersion"])
        assertEquals("GB_PUSH_REGISTER_FAILED_PERMISSION", push.stabilityCode)
        assertEquals("pk", push.fields["GBTCPushAppKey"])
        assertEquals("GB_EVENT_OBSERVER_BANNED_MEMBER", observer.stabilityCode)
        // The observer data is sent as a JSON string holding its type and code.
        assertEquals("heartbeat" to 7, JSONObject(observer.fields["txtGBObserverData"] as String).let { it.getString("type") to it.getInt("code") })
    }
}
