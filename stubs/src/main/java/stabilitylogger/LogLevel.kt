// Stand-in for the maker's stability logger SDK (its log levels); written from the calls in
// GamebaseInternalReport and GamebaseInternalReportFields.
package stabilitylogger

/**
 * A report's level, ordered by [value].
 */
enum class LogLevel(val value: Int) {
    DEBUG(0), INFO(1), WARN(2), ERROR(3), FATAL(4);

    companion object {
        /** The level of that name, in any case; an unknown name gives DEBUG, which admits all. */
        @JvmStatic
        fun toLogLevel(name: String): LogLevel =
            entries.firstOrNull { it.name.equals(name, ignoreCase = true) } ?: DEBUG
    }
}
