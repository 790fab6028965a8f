package app.analytics2

import android.content.Context
import com.pridalio.android.gamebase.alrizo.LoggerConfiguration
import com.pridalio.android.gamebase.alrizo.data.CrashListener
import com.pridalio.android.gamebase.alrizo.data.LoggerListener
import stabilitylogger.LogLevel
import alrizo.AlriZo

/**
 * Delegates logging calls to [AlriZo].
 */
class LoggerDelegate {
    companion object {
        @JvmStatic
        fun initialize(context: Context?, configuration: LoggerConfiguration?) {
            AlriZo.initialize(context, configuration)
        }

        @JvmStatic
        fun setCrashListener(listener: CrashListener?) {
            AlriZo.setCrashListener(listener)
        }

        @JvmStatic
        fun setLoggerListener(listener: LoggerListener?) {
            AlriZo.setLoggerListener(listener)
        }

        @JvmStatic
        fun debug(category: String?, message: Any?) {
            AlriZo.debug(category, message)
        }

        @JvmStatic
        fun error(category: String?, throwable: Throwable?, extra: Map<String, String>?) {
            AlriZo.error(category, throwable, extra)
        }

        @JvmStatic
        fun log(logLevel: LogLevel, message: String?) {
            AlriZo.log(logLevel, message)
        }

        @JvmStatic
        fun logWithExtras(
            logLevel: LogLevel,
            message: String?,
            extras: Map<String, String>?
        ) {
            AlriZo.logWithExtras(logLevel, message, extras)
        }

        @JvmStatic
        fun logWithArgs(logLevel: LogLevel, message: String?, vararg args: Any?) {
            // The spread operator passes each vararg as its own argument. Without it, the whole
            // array would reach AlriZo.log as one value.
            AlriZo.log(logLevel, message, *args)
        }
    }
}
