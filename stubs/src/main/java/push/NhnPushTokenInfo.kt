// Stand-in for the maker's push SDK (a registered token); written from the calls in PushAdapter
// and PushConverters.
package push

import pushclient.PushAgreement

/**
 * A token registered with the push server: the token, its provider, the app and the device it
 * belongs to, when it was registered (milliseconds) and the user's agreement.
 */
class NhnPushTokenInfo internal constructor(
    val token: String,
    val providerType: String?,
    val providerId: String?,
    val appKey: String?,
    val appVersion: String?,
    val deviceId: String?,
    val timestamp: Long,
    val agreement: PushAgreement
) {
    override fun toString(): String = "NhnPushTokenInfo(token=$token, providerType=$providerType, appKey=$appKey, deviceId=$deviceId)"
}
