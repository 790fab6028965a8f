/*
 * Runs a command through ReportRule.process, using a record kept in shared preferences under a
 * prefixed key. ignoreDuplicatedCommand loads and parses the stored JSON, then gives ReportRule a
 * saver that writes the record back and a remover that deletes it. clearDuplicationRecord deletes
 * the same record directly.
 */
package com.pridalio.android.gamebase.internalreport

import com.pridalio.android.gamebase.base.PreferencesUtil
import com.pridalio.android.gamebase.internalreport.rule.ReportedInfoContainer
import reporting.ReportRule

internal const val BACKOFF_MULTIPLIER: Double = 2.0
internal const val UNIT_STEP = 1L
/**
 * These time units are in milliseconds and are built by chained multiplication, e.g.
 * MILLIS_PER_DAY = 1000 * 60 * 60 * 24 = 86,400,000.
 */
internal const val MILLIS_PER_SECOND = 1000 * UNIT_STEP
internal const val MILLIS_PER_MINUTE = MILLIS_PER_SECOND * 60
internal const val MILLIS_PER_HOUR = MILLIS_PER_MINUTE * 60
internal const val MILLIS_PER_DAY = MILLIS_PER_HOUR * 24
internal const val DEFAULT_RETRY_COUNT = 3
internal const val MAX_INTERVAL_STEP = 5

/**
 * The command path and clearDuplicationRecord both derive their key here, so they always address
 * the same stored record.
 */
private fun String.toDuplicationKey(): String = "gamebase.internal.report.duplication.checker.${this}"

/**
 * Yields null when the key is absent, and ReportedInfoContainer.from maps that null to no record.
 */
private fun String.loadSavedJson(): String? = if (PreferencesUtil.contains(this)) {
    PreferencesUtil.getString(this, null)
} else {
    null
}

private fun String.getRemovePreferenceFunc(): () -> Unit = { PreferencesUtil.remove(this) }

internal fun ignoreDuplicatedCommand(key: String, rule: ReportRule, command: () -> Unit) {
    val prefKey = key.toDuplicationKey()
    // The current time is read once per call. A missing or unparseable record reaches process as
    // null.
    ReportRule.process(rule, System.currentTimeMillis(), ReportedInfoContainer.from(prefKey.loadSavedJson()), saver = {
        PreferencesUtil.putString(prefKey, it.toJsonString())
    }, remover = prefKey.getRemovePreferenceFunc(), command = command)
}

internal fun clearDuplicationRecord(key: String) {
    key.toDuplicationKey().getRemovePreferenceFunc()()
}
