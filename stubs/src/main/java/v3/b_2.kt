// Stand-in for the maker's logger SDK (a log entry); written from the calls in GamebaseAlriZo and
// LogEntry.
package v3

import java.util.UUID

/**
 * One log entry: its type ("NORMAL", or "CRASH" for a reported crash), level, message, user fields
 * and a transaction id of its own.
 */
class b_2 private constructor(
    val logType: String,
    val logLevel: c_2,
    val message: String,
    val userFields: MutableMap<String, Any>
) {
    val transactionId: String = UUID.randomUUID().toString()

    class Builder {
        internal var logType = "NORMAL"
        private var level = c_2.NONE
        private var message = ""
        private val userFields = HashMap<String, Any>()

        /** The level. */
        fun b(level: c_2) = apply { this.level = level }

        /** The message. */
        fun c(message: String) = apply { this.message = message }

        /** Adds user fields. */
        fun f(userFields: Map<String, Any>) = apply { this.userFields.putAll(userFields) }

        /** Builds the entry. */
        fun a() = b_2(logType, level, message, HashMap(userFields))
    }

    companion object {
        /** A new builder. */
        @JvmStatic
        fun h() = Builder()
    }
}
