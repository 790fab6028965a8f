package com.pridalio.android.gamebase.base.log

import android.util.Log

/**
 * The library's log, written through android.util.Log. Only messages at or above the log level
 * (android.util.Log's priorities, VERBOSE = 2 to ERROR = 6) are written.
 */
object Logger {
    private var logLevel = Log.INFO

    @JvmStatic
    fun getLogLevel(): Int = logLevel

    @JvmStatic
    fun setLogLevel(level: Int) {
        logLevel = level
    }

    @JvmStatic
    fun v(tag: String, message: String?) = log(Log.VERBOSE, tag, message)

    @JvmStatic
    fun d(tag: String, message: String?) = log(Log.DEBUG, tag, message)

    @JvmStatic
    fun i(tag: String, message: String?) = log(Log.INFO, tag, message)

    @JvmStatic
    fun w(tag: String, message: String?) = log(Log.WARN, tag, message)

    @JvmStatic
    fun e(tag: String, message: String?) = log(Log.ERROR, tag, message)

    private fun log(priority: Int, tag: String, message: String?) {
        if (priority >= logLevel) {
            Log.println(priority, tag, message ?: "null")
        }
    }
}
