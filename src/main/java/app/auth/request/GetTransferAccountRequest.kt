/*
 * Builds a getTransferAccount gateway request. userId is checked as non-empty before it is added,
 * and the access token may be null.
 */
package app.auth.request

import validation.ArgumentChecks

internal class GetTransferAccountRequest(
    userId: String,
    accessToken: String?,
    serverApiVersion: String,
    appId: String
) : com.pridalio.android.gamebase.auth.request.GatewayRequest("getTransferAccount", accessToken, serverApiVersion, appId) {

    init {
        ArgumentChecks.checkNotEmpty(userId, "userId")
        putParam("userId", userId)
    }
}
