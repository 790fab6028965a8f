package app.auth.request

internal class TemporaryWithdrawalRequest(
    userId: String,
    accessToken: String,
    serverApiVersion: String,
    appId: String
) : com.pridalio.android.gamebase.auth.request.b_2("temporaryWithdrawal", accessToken, serverApiVersion, appId) {

    init {
        // Only userId is added; the token goes only to the b_2 constructor.
        putParam("userId", userId)
    }
}
