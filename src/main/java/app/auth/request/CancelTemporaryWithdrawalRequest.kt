package app.auth.request

internal class CancelTemporaryWithdrawalRequest(
    userId: String,
    accessToken: String,
    serverApiVersion: String,
    appId: String
) : com.pridalio.android.gamebase.auth.request.b_2("cancelTemporaryWithdrawal", accessToken, serverApiVersion, appId) {

    init {
        // No argument check; userId and accessToken are non-null by type.
        putParam("userId", userId)
    }
}
