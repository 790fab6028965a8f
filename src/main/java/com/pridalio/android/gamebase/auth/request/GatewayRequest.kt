package com.pridalio.android.gamebase.auth.request

import protocol.ApiRequest

/**
 * Base of the account requests (app.auth.request): a gateway call, retried like every API call.
 */
open class GatewayRequest(
    apiId: String,
    accessToken: String?,
    serverApiVersion: String,
    appId: String
) : ApiRequest("gateway", apiId, serverApiVersion, appId, accessToken, 5)
