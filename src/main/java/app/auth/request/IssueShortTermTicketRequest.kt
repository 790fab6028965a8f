/*
 * Builds an issueShortTermTicket gateway request from ticket request info. The access token,
 * server API version and app ID are read from global SDK state when the request is constructed,
 * not supplied by the caller.
 */
package app.auth.request

import com.pridalio.android.gamebase.Gamebase
import com.pridalio.android.gamebase.GamebaseSystemInfo
import com.pridalio.android.gamebase.auth.ticket.data.ShortTermsTicketRequestInfo

internal class IssueShortTermTicketRequest(shortTermsTicketRequestInfo: ShortTermsTicketRequestInfo) : com.pridalio.android.gamebase.auth.request.GatewayRequest(
    "issueShortTermTicket",
    Gamebase.getAccessToken(),
    GamebaseSystemInfo.getInstance().serverApiVersion,
    GamebaseSystemInfo.getInstance().appId
) {
    init {
        putParam("userId", shortTermsTicketRequestInfo.userId)
        putParam("purpose", shortTermsTicketRequestInfo.purpose)
        // expiresIn is clamped before sending, so a request for 600 seconds is sent as 300.
        putParam("expiresIn", clampExpiresIn(shortTermsTicketRequestInfo.expiresIn))
    }
}
