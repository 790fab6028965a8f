/*
 * Checks the logger wrapper end to end under Robolectric. It covers logs dropped before
 * initialize, user fields merged into an entry, filtering, initialize errors, crash reports, the
 * delegate's levels, a rejected send, and the start picking up the manifest's app key. A listener
 * writes each callback as one line into heard and keeps the errors from onError in heardErrors, so
 * a test can compare the callbacks in order. The recorded entries are reset after every test.
 */
package alrizo

import android.os.Bundle
import app.analytics2.LoggerDelegate
import com.pridalio.android.gamebase.GamebaseCoreProvider
import com.pridalio.android.gamebase.GamebaseWebSocket
import com.pridalio.android.gamebase.alrizo.LoggerConfiguration
import com.pridalio.android.gamebase.alrizo.data.CrashListener
import com.pridalio.android.gamebase.alrizo.data.LogEntry
import com.pridalio.android.gamebase.alrizo.data.LogFilter
import com.pridalio.android.gamebase.alrizo.data.LoggerListener
import com.pridalio.android.gamebase.base.GamebaseException
import gameserver.GameServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import stabilitylogger.LogLevel
import testutil.Delivered
import testutil.resetGamebase
import testutil.startGamebase
import v3.c_2
import v3.g_2
import x3.a_2

@RunWith(RobolectricTestRunner::class)
class GamebaseAlriZoTest {
    private val context = RuntimeEnvironment.getApplication()

    /** What the logger listener heard, one line per call. */
    private val heard = mutableListOf<String>()
    private val heardErrors = mutableListOf<GamebaseException>()
    /**
     * Each line holds the callback kind and the entry's message, so the order of calls can be
     * asserted as a list. For example "saved hello" comes before "sent INFO hello {stage=2,
     * user=u1}".
     */
    private val listener = object : LoggerListener {
        override fun onSuccess(logEntry: LogEntry) { heard.add("sent ${logEntry.logLevel.name} ${logEntry.logMessage} ${logEntry.getUserFields()}") }
        override fun onFilter(logEntry: LogEntry, logFilter: LogFilter) { heard.add("filtered ${logEntry.logMessage} by $logFilter") }
        override fun onSave(logEntry: LogEntry) { heard.add("saved ${logEntry.logMessage}") }
        override fun onError(logEntry: LogEntry, exception: GamebaseException) {
            heard.add("failed ${logEntry.logMessage}")
            heardErrors.add(exception)
        }
    }

    /**
     * Every test asserts exact entry lists, so anything a test left behind would break the next
     * one.
     */
    @After
    fun tearDown() = g_2.reset()

    /**
     * The crash reporter is off unless asked for, so only the crash test has uncaught exceptions
     * reported.
     */
    private fun initialize(crashReporter: Boolean = false) =
        GamebaseAlriZo.initialize(context, LoggerConfiguration.newBuilder("logger-key", crashReporter).build())

    /**
     * Used where the library must find an app key by itself, as initializeAsync and the start do.
     */
    private fun setManifestAppKey() {
        shadowOf(context.packageManager).getInternalMutablePackageInfo(context.packageName).applicationInfo!!.metaData =
            Bundle().apply { putString("gamebase_toast_logger_app_key", "manifest-key") }
    }

    /**
     * Hands the callback's error to a Delivered and returns its error property, which the tests
     * compare by code.
     */
    private fun initializeAsync() =
        Delivered<Unit>().also { result -> GamebaseAlriZo.initializeAsync(context) { result.set(Unit, it) } }.error

    @Test
    fun aLogIsDroppedBeforeInitializeAndAfterItKeptWithItsFieldsAndHeard() {
        // Before initialize, the log is dropped and a warning goes to the logcat tag
        // "GamebaseAlriZo".
        LoggerDelegate.log(LogLevel.INFO, "too early")
        assertTrue(g_2.entries.isEmpty())
        assertTrue(ShadowLog.getLogsForTag("GamebaseAlriZo").any { it.msg == "NHN Cloud logger is not initialized." })

        initialize()
        GamebaseAlriZo.setLoggerListener(listener)
        GamebaseAlriZo.setUserField("user", "u1")
        // The entry carries both the call's own field stage=2 and the user field user=u1 set just
        // before.
        GamebaseAlriZo.logToNhnCloud(c_2.INFO, "hello", mapOf("stage" to "2"))

        val entry = g_2.entries.single()
        assertEquals(c_2.INFO, entry.logLevel)
        assertEquals("hello", entry.message)
        assertEquals(mapOf("stage" to "2", "user" to "u1"), entry.userFields)
        assertEquals(listOf("saved hello", "sent INFO hello {stage=2, user=u1}"), heard)
    }

    @Test
    fun aMatchingFilterDropsTheEntryAndTheListenerHearsIt() {
        initialize()
        GamebaseAlriZo.setLoggerListener(listener)
        // The filter matches DEBUG entries only. The debug line is therefore dropped and heard
        // names the filter, while the INFO line is kept.
        g_2.filters.add(a_2("no-debug") { it.logLevel == c_2.DEBUG })

        LoggerDelegate.debug("boot", "noise")
        LoggerDelegate.log(LogLevel.INFO, "kept")

        assertEquals(listOf("kept"), g_2.entries.map { it.message })
        assertEquals("filtered noise by ${LogFilter("no-debug")}", heard.first())
    }

    @Test
    fun initializeAsyncAnswersAMissingAppKeyAndASecondInitializeIsRefused() {
        // With no app key in the manifest, the asynchronous initialize answers code 3.
        assertEquals(3, initializeAsync()?.code)
        assertFalse(g_2.b())

        // After a synchronous initialize, a second initialize is refused with 6048, even though a
        // key is now present.
        setManifestAppKey()
        initialize()
        assertEquals(6048, initializeAsync()?.code)
    }

    @Test
    fun aReportedCrashCarriesTheCrashListenersUserFields() {
        initialize(crashReporter = true)
        GamebaseAlriZo.setCrashListener(object : CrashListener {
            override val userFields = mapOf<String, Any>("stage" to "boss")
        })

        // join() waits for the thread to die from its uncaught exception, so the crash entry
        // exists before the assertions run.
        Thread { throw IllegalStateException("crashed") }.apply { start() }.join()

        val crash = g_2.entries.single()
        assertEquals("CRASH", crash.logType)
        assertEquals(c_2.FATAL, crash.logLevel)
        assertEquals("boss", crash.userFields["stage"])
        assertTrue(crash.message.contains("crashed"))
    }

    @Test
    fun loggerDelegateCallsReachTheLoggerWithTheirLevels() {
        initialize()
        LoggerDelegate.log(LogLevel.WARN, "warned")
        LoggerDelegate.logWithExtras(LogLevel.INFO, "told", mapOf("k" to "v"))
        LoggerDelegate.error("failed", RuntimeException("boom"), mapOf("k" to "v"))
        // The arguments fill the format: "%d of %s" with 3 and "lives" gives "3 of lives".
        LoggerDelegate.logWithArgs(LogLevel.FATAL, "%d of %s", 3, "lives")

        assertEquals(
            listOf("WARN warned", "INFO told", "ERROR failed", "FATAL 3 of lives"),
            g_2.entries.map { "${it.logLevel.name()} ${it.message}" }
        )
        // Entry 1 is the logWithExtras call. Entry 2 is the error call, whose exception text is
        // stored in the "exception" field.
        assertEquals("v", g_2.entries[1].userFields["k"])
        assertTrue((g_2.entries[2].userFields["exception"] as String).contains("boom"))
    }

    @Test
    fun aFailedSendReachesTheListenerAsError6048WithTheLoggersCodeAndExtras() {
        initialize()
        GamebaseAlriZo.setLoggerListener(listener)
        // A field name containing a space is rejected, so no entry is recorded. The listener
        // instead hears error 6048, whose cause keeps the logger's own domain, code 1 and message.
        LoggerDelegate.logWithExtras(LogLevel.INFO, "odd", mapOf("bad key" to "v"))

        assertTrue(g_2.entries.isEmpty())
        assertEquals(listOf("failed odd"), heard)
        val error = heardErrors.single()
        assertEquals(6048, error.code)
        val cause = error.cause as GamebaseException
        assertEquals("com.nhncloud.android.logger.api.LoggingException", cause.domain)
        assertEquals(1, cause.code)
        assertEquals("Invalid user field name. (extras:{field=bad key})", cause.message)
    }

    @Test
    fun theStartStartsTheLoggerWhenTheManifestGivesItsAppKey() {
        setManifestAppKey()
        val server = GameServer()
        // The finally block resets the library, closes the socket and stops the server even when
        // an assertion fails, so later tests do not meet a live connection.
        try {
            startGamebase(server)
            // The start registers the logger as a launching-info listener, and a log made
            // afterwards is recorded.
            assertTrue(GamebaseAlriZo in GamebaseCoreProvider.getInstance().launchingInfoListeners)
            LoggerDelegate.log(LogLevel.INFO, "started")
            assertEquals(listOf("started"), g_2.entries.map { it.message })
        } finally {
            resetGamebase()
            GamebaseWebSocket.getInstance().disconnect()
            server.close()
        }
    }
}
