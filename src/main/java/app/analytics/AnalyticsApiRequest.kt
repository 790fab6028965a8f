/*
 * Base request for analytics calls. It passes "presence", the given API id, and the base info's
 * server version, app id and token to ApiRequest. It then fills the client and device fields that
 * every analytics call shares.
 */
package app.analytics

import com.pridalio.android.gamebase.GamebaseSystemInfo
import protocol.ApiRequest

internal open class AnalyticsApiRequest(
    apiId: String,
    baseInfo: AnalyticsRequestBaseInfo
) : ApiRequest(
    "presence",
    apiId,
    baseInfo.getServerApiVersionValue(),
    baseInfo.getAppIdentifier(),
    baseInfo.accessToken,
    5
) {
    init {
        // Optional ids are added only when set. userId goes in through putParam, and the others
        // through putValue.
        baseInfo.userId?.let { putParam("userId", it) }
        baseInfo.idPCode?.let { putValue("idPCode", it) }
        baseInfo.thirdIdPCode?.let { putValue("thirdIdPCode", it) }

        putValue("appId", baseInfo.getAppIdentifier())
        putValue("clientVersion", baseInfo.getClientVersionValue())
        putValue("deviceModel", GamebaseSystemInfo.getInstance().deviceModel)
        putValue("osCode", GamebaseSystemInfo.getInstance().osCodeForGamebaseServer)
        putValue("usimCountryCode", GamebaseSystemInfo.getInstance().countryCodeOfUSIM)
        putValue("deviceCountryCode", GamebaseSystemInfo.getInstance().countryCodeOfDevice)
    }
}
