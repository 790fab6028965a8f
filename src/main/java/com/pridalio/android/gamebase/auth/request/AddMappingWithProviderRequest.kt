package com.pridalio.android.gamebase.auth.request

import authprovider.AuthProviderConfiguration
import authprovider.AuthProviderCredential

/**
 * Maps the provider account a credential names to the user ("addMapping"), or, forcibly with the
 * key of a forcing mapping ticket, takes it from the user it is mapped to ("addMappingForcibly").
 */
internal class AddMappingWithProviderRequest(
    userId: String,
    accessToken: String,
    forcibly: Boolean,
    forcingMappingKey: String?,
    configuration: AuthProviderConfiguration,
    credential: AuthProviderCredential,
    serverApiVersion: String,
    appId: String
) : GatewayRequest(if (forcibly) "addMappingForcibly" else "addMapping", accessToken, serverApiVersion, appId) {
    constructor(
        userId: String, accessToken: String, forcibly: Boolean, configuration: AuthProviderConfiguration,
        credential: AuthProviderCredential, serverApiVersion: String, appId: String
    ) : this(userId, accessToken, forcibly, null, configuration, credential, serverApiVersion, appId)

    init {
        putParam("userId", userId)
        forcingMappingKey?.let { putParam("forcingMappingKey", it) }
        putValue("idPCode", configuration.getProviderName())
        putValue("credential", credential.credential)
    }
}
