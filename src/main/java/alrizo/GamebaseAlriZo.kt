/*
 * Bridges Gamebase logging calls to the v3 classes. The logger is set up either from an explicit
 * LoggerConfiguration (initialize) or from manifest and resource values read by ConfigReader
 * (initializeAsync). In both cases the value built by the h_2 chain is passed to g_2.a. Every
 * logging and listener method afterwards returns with a warning while g_2.b() is false, so setup
 * has to come first. debug, error, log and logWithExtras all end in logToNhnCloud or logError.
 * ListenerAdapter turns each logger callback into LogEntry, LogFilter and GamebaseError values for
 * the Gamebase listener.
 */
package alrizo

import android.content.Context
import com.pridalio.android.gamebase.base.GamebaseError
import com.pridalio.android.gamebase.base.GamebaseException
import com.pridalio.android.gamebase.base.log.Logger
import com.pridalio.android.gamebase.launching.data.LaunchingInfo
import com.pridalio.android.gamebase.alrizo.LoggerConfiguration
import com.pridalio.android.gamebase.alrizo.data.CrashListener
import com.pridalio.android.gamebase.alrizo.data.LogEntry
import com.pridalio.android.gamebase.alrizo.data.LogFilter
import com.pridalio.android.gamebase.alrizo.data.LoggerListener
import com.nhncloud.android.logger.api.LoggingException
import launching.LaunchingInfoListener
import util.ErrorChecker
import servicezone.ServiceZone
import stabilitylogger.LogLevel
import v3.b_2
import v3.c_2
import v3.g_2
import v3.h_2
import v3.i_2

object GamebaseAlriZo : LaunchingInfoListener {
    /**
     * Unlike initializeAsync, any exception thrown by g_2.a here propagates to the caller.
     */
    fun initialize (context: Context, loggerConfiguration: LoggerConfiguration) {
        Logger.d("GamebaseAlriZo", "initialize($loggerConfiguration)")
        // The zone type is uppercased before lookup, with REAL as the fallback, as ConfigReader does.
        val serviceZone = ServiceZone.toServiceZone(loggerConfiguration.zoneType.uppercase(), ServiceZone.REAL)

        val config = h_2
            .d()
            .b(loggerConfiguration.appKey)
            .c(loggerConfiguration.enableCrashReporter)
            .d(serviceZone)
            .a()

        g_2.a(config)
    }

    fun initializeAsync(context: Context, callback: (exception: GamebaseException?) -> Unit) {
        val (appKey, err) = ConfigReader.getAppKey(context)

        // Stops before building a configuration when the read failed or gave no key, and the
        // callback receives whatever err holds.
        if (ErrorChecker.isError(err) || appKey == null) {
            callback(err)
            return
        }

        // Neither of these reads fails, since each falls back to a default internally.
        val enableCrashReporter = ConfigReader.isCrashReporterEnabled(context)
        val serviceZone = ConfigReader.getServiceZone(context)

        val config = h_2
            .d()
            .b(appKey)
            .c(enableCrashReporter)
            .d(serviceZone)
            .a()

        // IllegalArgumentException maps to error code 3 and IllegalStateException to 6048, while
        // other exceptions propagate. On each path that returns normally, the callback runs
        // exactly once.
        try {
            g_2.a(config)
        } catch (e: IllegalArgumentException) {
            e.printStackTrace()
            Logger.w("GamebaseAlriZo", e.message)
            callback(GamebaseError.newError("com.pridalio.android.gamebase.alrizo.GamebaseAlriZo", 3, e))
            return
        } catch (e: IllegalStateException) {
            e.printStackTrace()
            Logger.w("GamebaseAlriZo", e.message)
            callback(GamebaseError.newError("com.pridalio.android.gamebase.alrizo.GamebaseAlriZo", 6048, e))
            return
        }

        callback(null)
    }

    fun logToNhnCloud(nhnCloudLogLevel: c_2, message: String, userFields: Map<String, String>) {
        if (!g_2.b()) {
            Logger.w("GamebaseAlriZo", "NHN Cloud logger is not initialized.")
            return
        }

        // The entry carries the level, the message and the user fields, for example (INFO,
        // "start", {category=boot}).
        val logEntry = b_2
            .h()
            .b(nhnCloudLogLevel)
            .c(message)
            .f(userFields)
            .a()

        g_2.c(logEntry)
    }

    fun logError(message: String, throwable: Throwable, userFields: Map<String, String>) {
        if (!g_2.b()) {
            Logger.w("GamebaseAlriZo", "NHN Cloud logger is not initialized.")
            return
        }

        g_2.f(message, throwable, userFields)
    }

    fun setCrashListener(adapter: CrashListener) {
        if (!g_2.b()) {
            Logger.w("GamebaseAlriZo", "NHN Cloud logger is not initialized.")
            return
        }

        Logger.d("GamebaseAlriZo", "setCrashListener()")
        // The lambda reads adapter.userFields each time it is invoked, so later changes to the
        // adapter's fields are picked up.
        g_2.h { adapter.userFields }
    }

    fun setLoggerListener(listener: LoggerListener) {
        if (!g_2.b()) {
            Logger.w("GamebaseAlriZo", "NHN Cloud logger is not initialized.")
            return
        }

        Logger.d("GamebaseAlriZo", "setLoggerListener()")
        // Wrapped so that the listener receives Gamebase types instead of v3 ones.
        g_2.i(ListenerAdapter(listener))
    }

    fun setUserField(field: String, value: Any) {
        if (!g_2.b()) {
            Logger.w("GamebaseAlriZo", "NHN Cloud logger is not initialized.")
            return
        }

        Logger.d("GamebaseAlriZo", "setUserField($field, $value)")
        g_2.j(field, value)
    }

    /** A DEBUG entry of [message], with [category] as the user field "category". */
    fun debug(category: String?, message: Any?) =
        logToNhnCloud(c_2.DEBUG, message.toString(), category?.let { mapOf("category" to it) }.orEmpty())

    /** An ERROR entry of [category], with the throwable's stack trace where there is one. */
    fun error(category: String?, throwable: Throwable?, extra: Map<String, String>?) {
        // A null throwable gives a plain ERROR entry with the category as its message. Otherwise
        // the entry goes through logError with the stack trace. A null category becomes "" either
        // way.
        if (throwable == null) logToNhnCloud(c_2.ERROR, category.orEmpty(), extra.orEmpty())
        else logError(category.orEmpty(), throwable, extra.orEmpty())
    }

    /** An entry of [message], formatted with [args] where there are any. */
    fun log(logLevel: LogLevel, message: String?, vararg args: Any?) =
        logWithExtras(logLevel, if (args.isEmpty()) message else message?.format(*args), null)

    fun logWithExtras(logLevel: LogLevel, message: String?, extras: Map<String, String>?) {
        // Each LogLevel maps to the c_2 level of the same name, and the when covers all five
        // cases.
        val level = when (logLevel) {
            LogLevel.DEBUG -> c_2.DEBUG
            LogLevel.INFO -> c_2.INFO
            LogLevel.WARN -> c_2.WARN
            LogLevel.ERROR -> c_2.ERROR
            LogLevel.FATAL -> c_2.FATAL
        }
        // A null message or null extras become empty, so logging never receives null.
        logToNhnCloud(level, message.orEmpty(), extras.orEmpty())
    }

    override fun onLaunchingInfoUpdate(launchingInfo: LaunchingInfo) {
    }

    // Forwards NHN Cloud logger events to the Gamebase listener
    private class ListenerAdapter(private val listener: LoggerListener) : i_2 {
        /**
         * The callbacks map as a to onSuccess, b to onFilter, c to onSave and d to onError, each
         * wrapping the entry in a LogEntry.
         */
        override fun a(nhnCloudLogEntry: b_2) {
            listener.onSuccess(LogEntry(nhnCloudLogEntry))
        }

        override fun b(
            nhnCloudLogEntry: b_2,
            nhnCloudLogFilter: x3.a_2
        ) {
            // The Gamebase filter is built from nhnCloudLogFilter.b(), not from the filter object
            // itself.
            listener.onFilter(LogEntry(nhnCloudLogEntry), LogFilter(nhnCloudLogFilter.b()))
        }

        override fun c(nhnCloudLogEntry: b_2) {
            listener.onSave(LogEntry(nhnCloudLogEntry))
        }

        override fun d(nhnCloudLogEntry: b_2, exception: Exception) {
            // A LoggingException is rewrapped with its own code from a() and its extras appended
            // to the message, for example "timeout (extras:{k=v})". Any other exception passes
            // through unchanged, and both are then wrapped as error 6048.
            val err: Exception? = if (exception is LoggingException) {
                // Null extras are treated as empty, which leaves the message without a suffix.
                val extras = exception.b().b() ?: HashMap<String, String>()

                GamebaseException(
                    LoggingException::class.java.canonicalName,
                    exception.a(),
                    exception.message.toString() +
                            (if (extras.isNotEmpty()) " (extras:$extras)" else ""),
                    exception.cause
                )
            }
            else {
                exception
            }

            listener.onError(
                LogEntry(nhnCloudLogEntry),
                GamebaseError.newError("com.pridalio.android.gamebase.alrizo.GamebaseAlriZo", 6048, err)
            )
        }
    }
}
