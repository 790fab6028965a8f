/*
 * Builds an issueShortTermTicketWithoutLogin gateway request with the same userId, purpose and
 * clamped expiresIn parameters as the logged-in variant, but with a null access token.
 */
package app.auth.request

import com.pridalio.android.gamebase.GamebaseSystemInfo
import com.pridalio.android.gamebase.auth.ticket.data.ShortTermsTicketRequestInfo

internal class IssueShortTermTicketWithoutLoginRequest(shortTermsTicketRequestInfo: ShortTermsTicketRequestInfo) : com.pridalio.android.gamebase.auth.request.GatewayRequest(
    "issueShortTermTicketWithoutLogin",
    null,
    GamebaseSystemInfo.getInstance().serverApiVersion,
    GamebaseSystemInfo.getInstance().appId
) {
    init {
        putParam("userId", shortTermsTicketRequestInfo.userId)
        putParam("purpose", shortTermsTicketRequestInfo.purpose)
        // An expiresIn of 0 or less is sent as 1.
        putParam("expiresIn", clampExpiresIn(shortTermsTicketRequestInfo.expiresIn))
    }
}
