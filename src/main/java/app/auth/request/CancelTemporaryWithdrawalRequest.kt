/*
 * Builds a cancelTemporaryWithdrawal gateway request: the access token goes to the base
 * constructor, and userId is the only parameter.
 */
package app.auth.request

internal class CancelTemporaryWithdrawalRequest(
    userId: String,
    accessToken: String,
    serverApiVersion: String,
    appId: String
) : com.pridalio.android.gamebase.auth.request.GatewayRequest("cancelTemporaryWithdrawal", accessToken, serverApiVersion, appId) {

    init {
        putParam("userId", userId)
    }
}
