package duplication

import com.pridalio.android.gamebase.internalreport.BACKOFF_MULTIPLIER
import com.pridalio.android.gamebase.internalreport.DEFAULT_RETRY_COUNT
import com.pridalio.android.gamebase.internalreport.MILLIS_PER_DAY
import com.pridalio.android.gamebase.internalreport.MILLIS_PER_HOUR
import kotlin.math.pow
import reporting.ReportRule

/** Lets a report through [DEFAULT_RETRY_COUNT] times a day. */
internal class RetryOptions : ReportRule() {
    override fun windowOf(step: Int): Long = if (step < DEFAULT_RETRY_COUNT) 0L else MILLIS_PER_DAY
}

/** Lets a report through once a day. */
internal class DelayConfig : ReportRule() {
    override fun windowOf(step: Int): Long = MILLIS_PER_DAY
}

/** Lets a report through after an hour, then after twice as long each time. */
internal class BackoffConfig : ReportRule() {
    override fun windowOf(step: Int): Long = (MILLIS_PER_HOUR * BACKOFF_MULTIPLIER.pow(step - 1)).toLong()
}
