// Stand-in for the maker's push SDK (its settings); written from the calls in PushAdapter.
package pushclient

import android.content.Context
import core.ZoneType

/**
 * The push SDK's settings: the app key, the server zone and the language of the notifications.
 */
class PushConfig private constructor(val appKey: String, val zone: ZoneType, val displayLanguageCode: String?) {
    override fun toString(): String = "PushConfig(appKey=$appKey, zone=$zone, displayLanguageCode=$displayLanguageCode)"

    class Builder internal constructor(private val appKey: String) {
        private var zone = ZoneType.REAL
        private var displayLanguageCode: String? = null

        fun setZone(zone: ZoneType) = apply { this.zone = zone }

        fun setDisplayLanguageCode(languageCode: String?) = apply { displayLanguageCode = languageCode }

        fun build() = PushConfig(appKey, zone, displayLanguageCode)
    }

    companion object {
        @JvmStatic
        fun newBuilder(context: Context, appKey: String) = Builder(appKey)
    }
}
