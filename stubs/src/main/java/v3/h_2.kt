// Stand-in for the maker's logger SDK (its settings); written from the calls in GamebaseAlriZo.
package v3

import servicezone.ServiceZone

/**
 * The app key the logger sends under, whether it reports crashes, and the zone of its server.
 */
class h_2 private constructor(val appKey: String, val enableCrashReporter: Boolean, val serviceZone: ServiceZone) {
    class Builder {
        private var appKey = ""
        private var enableCrashReporter = true
        private var serviceZone = ServiceZone.REAL

        /** The app key. */
        fun b(appKey: String) = apply { this.appKey = appKey }

        /** Whether crashes are reported. */
        fun c(enableCrashReporter: Boolean) = apply { this.enableCrashReporter = enableCrashReporter }

        /** The server's zone. */
        fun d(serviceZone: ServiceZone) = apply { this.serviceZone = serviceZone }

        /** Builds the settings. */
        fun a() = h_2(appKey, enableCrashReporter, serviceZone)
    }

    companion object {
        /** A new builder. */
        @JvmStatic
        fun d() = Builder()
    }
}
