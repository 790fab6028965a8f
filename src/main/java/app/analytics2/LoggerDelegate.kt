/*
 * Forwards each logger call, unchanged, to GamebaseAlriZo, so the game and the library log through
 * one place. Every method sits in the companion with @JvmStatic, which lets Java code call it as a
 * static method of LoggerDelegate. The setup calls take nullable parameters but assert them with
 * !!, while the logging calls pass nulls on to GamebaseAlriZo as they are.
 */
package app.analytics2

import android.content.Context
import com.pridalio.android.gamebase.alrizo.LoggerConfiguration
import com.pridalio.android.gamebase.alrizo.data.CrashListener
import com.pridalio.android.gamebase.alrizo.data.LoggerListener
import stabilitylogger.LogLevel
import alrizo.GamebaseAlriZo

/**
 * Delegates logging calls to [GamebaseAlriZo].
 */
class LoggerDelegate {
    companion object {
        @JvmStatic
        fun initialize(context: Context?, configuration: LoggerConfiguration?) {
            // Both arguments must be non-null: a null throws NullPointerException here, before
            // GamebaseAlriZo is reached.
            GamebaseAlriZo.initialize(context!!, configuration!!)
        }

        @JvmStatic
        fun setCrashListener(listener: CrashListener?) {
            GamebaseAlriZo.setCrashListener(listener!!)
        }

        @JvmStatic
        fun setLoggerListener(listener: LoggerListener?) {
            GamebaseAlriZo.setLoggerListener(listener!!)
        }

        @JvmStatic
        fun debug(category: String?, message: Any?) {
            GamebaseAlriZo.debug(category, message)
        }

        @JvmStatic
        fun error(category: String?, throwable: Throwable?, extra: Map<String, String>?) {
            GamebaseAlriZo.error(category, throwable, extra)
        }

        @JvmStatic
        fun log(logLevel: LogLevel, message: String?) {
            GamebaseAlriZo.log(logLevel, message)
        }

        @JvmStatic
        fun logWithExtras(
            logLevel: LogLevel,
            message: String?,
            extras: Map<String, String>?
        ) {
            // The extras go over as one map, while logWithArgs spreads its values.
            GamebaseAlriZo.logWithExtras(logLevel, message, extras)
        }

        @JvmStatic
        fun logWithArgs(logLevel: LogLevel, message: String?, vararg args: Any?) {
            // The spread operator passes each vararg as its own argument. Without it, the whole
            // array would reach GamebaseAlriZo.log as one value.
            GamebaseAlriZo.log(logLevel, message, *args)
        }
    }
}
