/*
 * Builds a removeMapping gateway request. The access token goes to the base constructor and is
 * also sent as a parameter, next to userId.
 */
package app.auth.request

import validation.ArgumentChecks

internal class RemoveMappingRequest(
    providerName: String?,
    userId: String?,
    accessToken: String?,
    serverApiVersion: String,
    appId: String
) : com.pridalio.android.gamebase.auth.request.GatewayRequest("removeMapping", accessToken, serverApiVersion, appId) {
    init {
        ArgumentChecks.checkNotEmpty(providerName, "providerName")
        ArgumentChecks.checkNotEmpty(userId, "userId")
        ArgumentChecks.checkNotEmpty(accessToken, "accessToken")
        // The provider name is sent under the key idPCode. Each !! throws a NullPointerException
        // if its value is null.
        putParam("idPCode", providerName!!)
        putParam("userId", userId!!)
        putParam("accessToken", accessToken!!)
    }
}
