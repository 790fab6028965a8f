// Stand-in for the maker's logger SDK (its entry point); written from the calls in GamebaseAlriZo.
// Where the SDK sends each entry to the maker's server, this one keeps it, so that what was sent
// can be read back.
package v3

import com.nhncloud.android.logger.api.LoggingException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import x3.a_2

/**
 * The logger: initialized once with its settings, it takes entries, merges the user fields into
 * them, drops those a filter matches, and keeps the others; the listener hears each outcome. With
 * the crash reporter on, an uncaught exception is sent as a "CRASH" entry with the crash adapter's
 * user fields.
 */
object g_2 {
    // A user field's name: a letter, then letters, digits or underscores.
    private val fieldName = Regex("[A-Za-z][A-Za-z0-9_]*")
    private const val INVALID_FIELD_NAME = 1

    @Volatile private var settings: h_2? = null
    @Volatile private var listener: i_2? = null
    @Volatile private var crashFields: (() -> Map<String, Any>?)? = null
    private var crashHandlerInstalled = false
    private val userFields = ConcurrentHashMap<String, Any>()

    /** The entries sent, in order. */
    val entries: MutableList<b_2> = CopyOnWriteArrayList()

    /** The filters each entry is checked against; the first that matches drops it. */
    val filters: MutableList<a_2> = CopyOnWriteArrayList()

    /** Initializes; a blank app key or a second call throws. */
    @JvmStatic
    @Synchronized
    fun a(settings: h_2) {
        require(settings.appKey.isNotBlank()) { "The app key is blank." }
        check(this.settings == null) { "The logger is already initialized." }
        this.settings = settings
        if (settings.enableCrashReporter && !crashHandlerInstalled) {
            crashHandlerInstalled = true
            val previous = Thread.getDefaultUncaughtExceptionHandler()
            Thread.setDefaultUncaughtExceptionHandler { thread, throwable ->
                if (this.settings?.enableCrashReporter == true) reportCrash(throwable)
                previous?.uncaughtException(thread, throwable)
            }
        }
    }

    /** Whether the logger is initialized. */
    @JvmStatic
    fun b(): Boolean = settings != null

    /** Sends an entry. */
    @JvmStatic
    fun c(entry: b_2) = send(entry)

    /** Sends an ERROR entry with the throwable's stack trace. */
    @JvmStatic
    fun f(message: String, throwable: Throwable, userFields: Map<String, String>) =
        send(b_2.h().b(c_2.ERROR).c(message).f(userFields).f(mapOf("exception" to throwable.stackTraceToString())).a())

    /** The crash adapter, whose user fields a crash entry carries. */
    @JvmStatic
    fun h(adapter: () -> Map<String, Any>?) {
        crashFields = adapter
    }

    /** The listener. */
    @JvmStatic
    fun i(listener: i_2) {
        this.listener = listener
    }

    /** A user field that every later entry carries. */
    @JvmStatic
    fun j(key: String, value: Any) {
        userFields[key] = value
    }

    /** For tests: forgets the settings, fields, listeners, filters and entries, as a new process. */
    fun reset() {
        settings = null
        listener = null
        crashFields = null
        userFields.clear()
        filters.clear()
        entries.clear()
    }

    private fun reportCrash(throwable: Throwable) {
        val builder = b_2.h().apply { logType = "CRASH" }
        crashFields?.invoke()?.let { builder.f(it) }
        send(builder.b(c_2.FATAL).c(throwable.toString()).f(mapOf("exception" to throwable.stackTraceToString())).a())
    }

    private fun send(entry: b_2) {
        userFields.forEach { (key, value) -> entry.userFields.putIfAbsent(key, value) }
        val filter = filters.firstOrNull { it.a(entry) }
        if (filter != null) {
            listener?.b(entry, filter)
            return
        }
        val badName = entry.userFields.keys.firstOrNull { !fieldName.matches(it) }
        if (badName != null) {
            listener?.d(entry, LoggingException(INVALID_FIELD_NAME, "Invalid user field name.", mapOf("field" to badName)))
            return
        }
        entries.add(entry)
        listener?.c(entry)
        listener?.a(entry)
    }
}
