package reportbase

import launching.LaunchingInfoListener

/**
 * Base of the stability report: it hears the launching information, the core's data and the
 * system information as they change.
 */
abstract class ReportBase : LaunchingInfoListener {
    abstract fun <T> onCoreDataUpdated(data: T)

    abstract fun <T> onSystemInfoUpdated(data: T)
}
