package app.auth.request

import validation.ArgumentChecks

internal class LogoutRequest(
    userId: String,
    accessToken: String,
    serverApiVersion: String,
    appId: String
) : com.pridalio.android.gamebase.auth.request.GatewayRequest("logout", accessToken, serverApiVersion, appId) {

    init {
        // Both values are required. accessToken goes to putParam as well as to the GatewayRequest constructor.
        ArgumentChecks.checkNotEmpty(userId, "userId")
        ArgumentChecks.checkNotEmpty(accessToken, "accessToken")
        putParam("userId", userId)
        putParam("accessToken", accessToken)
    }
}
