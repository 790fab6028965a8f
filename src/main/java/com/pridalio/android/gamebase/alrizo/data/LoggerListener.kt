package com.pridalio.android.gamebase.alrizo.data

import com.pridalio.android.gamebase.base.GamebaseException

/**
 * Hears what became of each log entry: sent, dropped by a filter, saved, or failed.
 */
interface LoggerListener {
    fun onSuccess(logEntry: LogEntry)

    fun onFilter(logEntry: LogEntry, logFilter: LogFilter)

    fun onSave(logEntry: LogEntry)

    fun onError(logEntry: LogEntry, exception: GamebaseException)
}
