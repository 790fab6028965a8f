/*
 * Builds an issueTransferAccount gateway request. ArgumentChecks checks userId as non-empty before
 * it is added, and the access token may be null.
 */
package app.auth.request

import validation.ArgumentChecks

internal class IssueTransferAccountRequest(
    userId: String,
    accessToken: String?,
    serverApiVersion: String,
    appId: String
) : com.pridalio.android.gamebase.auth.request.GatewayRequest("issueTransferAccount", accessToken, serverApiVersion, appId) {

    init {
        ArgumentChecks.checkNotEmpty(userId, "userId")
        putParam("userId", userId)
    }
}
