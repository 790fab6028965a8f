// Stand-in for the maker's stability logger SDK (a logger's settings); written from the calls in
// GamebaseInternalReport.
package stabilitylogger

import servicezone.ServiceZone

/**
 * The app key a logger sends under and the zone of its server.
 */
class StabilityConfig private constructor(val appKey: String, val serviceZone: ServiceZone) {
    class Builder {
        private var appKey = ""
        private var serviceZone = ServiceZone.REAL

        fun setAppKey(appKey: String) = apply { this.appKey = appKey }
        fun setServerZone(serviceZone: ServiceZone) = apply { this.serviceZone = serviceZone }
        fun build() = StabilityConfig(appKey, serviceZone)
    }
}
