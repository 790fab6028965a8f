package app.auth.request

import com.pridalio.android.gamebase.auth.mapping.data.ForcingMappingTicket

/**
 * 강제 연동 처리 시 사용하는 [GatewayRequest][com.pridalio.android.gamebase.auth.request.GatewayRequest] 클래스입니다.
 */
internal class AddMappingForciblyRequest(
    userId: String,
    currentUserAccessToken: String,
    forcingMappingTicket: ForcingMappingTicket,
    serverApiVersion: String,
    appId: String
) : com.pridalio.android.gamebase.auth.request.GatewayRequest("addMappingForcibly", currentUserAccessToken, serverApiVersion, appId) {
    init {
        putParam("userId", userId)
        // These optional ticket fields are passed to putParam only when non-null; a missing key or mapped
        // user is left out.
        forcingMappingTicket.forcingMappingKey?.let {
            putParam("forcingMappingKey", it)
        }
        forcingMappingTicket.mappedUserId?.let {
            putParam("mappedUserId", it)
        }
        // idPCode and accessToken are grouped into one tokenInfo map through putValue, unlike the flat
        // fields above.
        putValue(
            "tokenInfo", mapOf(
                Pair("idPCode", forcingMappingTicket.idPCode),
                Pair("accessToken", forcingMappingTicket.accessToken)
            )
        )
    }
}
