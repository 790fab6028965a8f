/*
 * Builds a withdraw gateway request with userId as its only parameter. The access token may be
 * null.
 */
package app.auth.request

internal class WithdrawRequest(
    userId: String,
    accessToken: String?,
    serverApiVersion: String,
    appId: String
) : com.pridalio.android.gamebase.auth.request.GatewayRequest("withdraw", accessToken, serverApiVersion, appId) {

    init {
        putParam("userId", userId)
    }
}
