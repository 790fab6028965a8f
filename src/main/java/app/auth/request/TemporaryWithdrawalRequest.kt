package app.auth.request

internal class TemporaryWithdrawalRequest(
    userId: String,
    accessToken: String,
    serverApiVersion: String,
    appId: String
) : com.pridalio.android.gamebase.auth.request.GatewayRequest("temporaryWithdrawal", accessToken, serverApiVersion, appId) {

    init {
        // Only userId is added; the token goes only to the GatewayRequest constructor.
        putParam("userId", userId)
    }
}
