// Stand-in for the maker's stability logger SDK (its logger registry); written from the calls in
// GamebaseInternalReport.
package stabilitylogger

import android.content.Context
import java.util.concurrent.ConcurrentHashMap

/**
 * Keeps one logger per app key.
 */
class ReportLoggerFactory private constructor() {
    private val loggers = ConcurrentHashMap<String, ReportLogger>()

    /** Creates the logger of the config's app key; throws IllegalStateException if it exists. */
    fun createLogger(context: Context, config: StabilityConfig): ReportLogger {
        val logger = ReportLogger(config)
        check(loggers.putIfAbsent(config.appKey, logger) == null) { "A logger exists for '${config.appKey}'." }
        return logger
    }

    fun getLogger(appKey: String): ReportLogger? = loggers[appKey]

    companion object {
        private val instance = ReportLoggerFactory()

        @JvmStatic
        fun getInstance(): ReportLoggerFactory = instance
    }
}
