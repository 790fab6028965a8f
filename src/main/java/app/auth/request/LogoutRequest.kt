package app.auth.request

import validation.ArgumentChecks

internal class LogoutRequest(
    userId: String,
    accessToken: String,
    serverApiVersion: String,
    appId: String
) : com.pridalio.android.gamebase.auth.request.b_2("logout", accessToken, serverApiVersion, appId) {

    init {
        // Both values are required. accessToken goes to putParam as well as to the b_2 constructor.
        ArgumentChecks.checkNotEmpty(userId, "userId")
        ArgumentChecks.checkNotEmpty(accessToken, "accessToken")
        putParam("userId", userId)
        putParam("accessToken", accessToken)
    }
}
