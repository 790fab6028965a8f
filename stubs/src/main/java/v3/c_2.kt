// Stand-in for the maker's logger SDK (a log entry's level); written from the calls in
// GamebaseAlriZo, LogEntry and LogLevel.
package v3

/**
 * A log entry's level: its name and its order ([priority]).
 */
class c_2 private constructor(private val levelName: String, val priority: Int) {
    fun name(): String = levelName

    override fun toString(): String = levelName

    companion object {
        @JvmField val DEBUG = c_2("DEBUG", 0)
        @JvmField val INFO = c_2("INFO", 1)
        @JvmField val WARN = c_2("WARN", 2)
        @JvmField val ERROR = c_2("ERROR", 3)
        @JvmField val FATAL = c_2("FATAL", 4)
        @JvmField val NONE = c_2("NONE", 5)
    }
}
