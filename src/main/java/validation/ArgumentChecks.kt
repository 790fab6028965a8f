package validation

/**
 * Argument checks that throw IllegalArgumentException, naming the argument, when a required value
 * is missing.
 */
object ArgumentChecks {
    @JvmStatic
    fun checkNotNull(value: Any?, name: String) {
        if (value == null) throw IllegalArgumentException("Invalid argument: $name")
    }

    @JvmStatic
    fun checkNotEmpty(value: String?, name: String) {
        if (value.isNullOrEmpty()) throw IllegalArgumentException("Invalid argument: $name")
    }
}
