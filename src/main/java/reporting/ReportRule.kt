package reporting

import com.pridalio.android.gamebase.internalreport.MAX_INTERVAL_STEP
import com.pridalio.android.gamebase.internalreport.MILLIS_PER_DAY
import com.pridalio.android.gamebase.internalreport.rule.ReportedInfoContainer

/**
 * A rule for a report that may repeat: after each run, repeats are dropped for the rule's window.
 * A record lasts a day from its first run; after that it is cleared and the next run starts anew.
 */
internal abstract class ReportRule {
    /** How long repeats are dropped after the record's [step]-th run (ms). */
    abstract fun windowOf(step: Int): Long

    companion object {
        /**
         * Runs [command] unless [info], the record of earlier runs, says it ran within the rule's
         * window. A run saves the record before the command, so a failing command is not retried.
         */
        fun process(
            rule: ReportRule,
            now: Long,
            info: ReportedInfoContainer?,
            saver: (ReportedInfoContainer) -> Unit,
            remover: () -> Unit,
            command: () -> Unit
        ) {
            val record = if (info != null && now - info.initIssueTime >= MILLIS_PER_DAY) {
                remover()
                null
            } else {
                info
            }
            if (record != null && record.issueOccurred && now - record.lastIssueTime < rule.windowOf(record.intervalStep)) {
                return
            }
            val step = minOf((record?.intervalStep ?: 0) + 1, MAX_INTERVAL_STEP)
            saver(ReportedInfoContainer(record?.initIssueTime ?: now, now, true, step))
            command()
        }
    }
}
