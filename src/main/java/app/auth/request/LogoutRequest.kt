package app.auth.request

import app.validation.ArgumentChecks

internal class LogoutRequest(
    userId: String,
    accessToken: String,
    serverApiVersion: String,
    appId: String
) : com.pridalio.android.gamebase.auth.request.b_2("logout", accessToken, serverApiVersion, appId) {

    init {
        // Both values are required. accessToken goes to d as well as to the b_2 constructor.
        ArgumentChecks.requireArgument(userId, "userId")
        ArgumentChecks.requireArgument(accessToken, "accessToken")
        putParam("userId", userId)
        putParam("accessToken", accessToken)
    }
}
