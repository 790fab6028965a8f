// Stand-in for the maker's logger SDK (its service zone); written from the calls in
// GamebaseInternalReport, ConfigReader and GamebaseAlriZo.
package servicezone

/**
 * The zone of the logger's server.
 */
enum class ServiceZone {
    ALPHA, BETA, REAL;

    companion object {
        /** The zone of that name, or [defaultZone] where no zone has it. */
        @JvmStatic
        fun toServiceZone(name: String, defaultZone: ServiceZone): ServiceZone =
            entries.firstOrNull { it.name == name } ?: defaultZone
    }
}
