/*
 * Tests that a command keyed by name runs at most once within its rule's window.
 * ignoreDuplicatedCommand keeps a record in PreferencesUtil under a name built from the key, and
 * clearDuplicationRecord removes it. ReportRule.process decides from the current time and the last
 * record, then saves or clears the record through the callbacks it is given. A record expires
 * after a day.
 */
package com.pridalio.android.gamebase.internalreport

import com.pridalio.android.gamebase.base.PreferencesUtil
import com.pridalio.android.gamebase.internalreport.rule.ReportedInfoContainer
import duplication.BackoffConfig
import duplication.DelayConfig
import duplication.RetryOptions
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import reporting.ReportRule

@RunWith(RobolectricTestRunner::class)
class InternalReportUtilTest {
    @Test
    fun dropsARepeatWithinTheRulesWindowAndLetsItThroughAfter() {
        // Records live in preferences, so PreferencesUtil must be set up before any check.
        PreferencesUtil.initialize(RuntimeEnvironment.getApplication())
        var runs = 0
        // The second call falls inside the window and is dropped.
        repeat(2) { ignoreDuplicatedCommand("k", BackoffConfig()) { runs++ } }
        assertEquals(1, runs)

        // The record of a run an hour and a minute ago: the first window (an hour) has passed.
        val past = System.currentTimeMillis() - MILLIS_PER_HOUR - MILLIS_PER_MINUTE
        // A record is written straight into preferences under the key's name, as if the last run
        // were 61 minutes ago.
        PreferencesUtil.putString("gamebase.internal.report.duplication.checker.k", ReportedInfoContainer(past, past, true, 1).toJsonString())
        repeat(2) { ignoreDuplicatedCommand("k", BackoffConfig()) { runs++ } }
        assertEquals(2, runs)

        // With the record gone, the next call runs at once.
        clearDuplicationRecord("k")
        ignoreDuplicatedCommand("k", BackoffConfig()) { runs++ }
        assertEquals(3, runs)
    }

    @Test
    fun eachRuleHasItsWindowAndARecordLastsADay() {
        fun runsAt(rule: ReportRule, vararg times: Long): Int {
            var record: ReportedInfoContainer? = null
            var runs = 0
            // The record is kept in a local variable here instead of preferences, so each rule can
            // be timed with made-up clock values.
            times.forEach { now -> ReportRule.process(rule, now, record, { record = it }, { record = null }) { runs++ } }
            return runs
        }
        val hour = MILLIS_PER_HOUR

        // Five calls a millisecond apart, and RetryOptions lets three of them run.
        assertEquals(3, runsAt(RetryOptions(), 0, 1, 2, 3, 4))
        // At 24 hours the record has lasted a day and is dropped, so that call runs as a fourth.
        assertEquals(4, runsAt(RetryOptions(), 0, 1, 2, 3, 24 * hour))
        // DelayConfig drops a repeat at 23 hours, but at 24 hours the record has expired.
        assertEquals(2, runsAt(DelayConfig(), 0, 23 * hour, 24 * hour))
        // BackoffConfig runs at 0, drops the call one millisecond short of an hour and runs at one
        // hour. Its window then widens past an hour, so only one of the calls at two and three
        // hours runs, for three in all.
        assertEquals(3, runsAt(BackoffConfig(), 0, hour - 1, hour, 2 * hour, 3 * hour))
    }
}
