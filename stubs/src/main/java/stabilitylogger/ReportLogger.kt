// Stand-in for the maker's stability logger SDK (a logger); written from the calls in
// GamebaseInternalReport. Where the SDK sends each entry to the maker's server, this one keeps
// it, so that what was sent can be read back.
package stabilitylogger

import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.ConcurrentHashMap

/**
 * Takes the reports of one app key, each with its level, category, stability code and fields,
 * and the user fields set at the time.
 */
class ReportLogger(val config: StabilityConfig) {
    class Entry(
        val level: LogLevel,
        val category: String,
        val stabilityCode: String,
        val fields: Map<String, Any?>,
        val userFields: Map<String, String>
    )

    private val userFields = ConcurrentHashMap<String, String>()
    val entries: MutableList<Entry> = CopyOnWriteArrayList()

    fun setUserField(key: String, value: String) {
        userFields[key] = value
    }

    fun debug(category: String, stabilityCode: String, fields: Map<String, Any?>) = log(LogLevel.DEBUG, category, stabilityCode, fields)
    fun info(category: String, stabilityCode: String, fields: Map<String, Any?>) = log(LogLevel.INFO, category, stabilityCode, fields)
    fun warn(category: String, stabilityCode: String, fields: Map<String, Any?>) = log(LogLevel.WARN, category, stabilityCode, fields)
    fun error(category: String, stabilityCode: String, fields: Map<String, Any?>) = log(LogLevel.ERROR, category, stabilityCode, fields)
    fun fatal(category: String, stabilityCode: String, fields: Map<String, Any?>) = log(LogLevel.FATAL, category, stabilityCode, fields)

    private fun log(level: LogLevel, category: String, stabilityCode: String, fields: Map<String, Any?>) {
        entries.add(Entry(level, category, stabilityCode, HashMap(fields), HashMap(userFields)))
    }
}
