package com.pridalio.android.gamebase.base.push.data

import com.pridalio.android.gamebase.base.ValueObject

/**
 * The device's push token as the push service registered it: the token, the push provider, the
 * app and the device it belongs to, when it was registered and what the user agreed to.
 */
class GamebasePushTokenInfo(
    val token: String?,
    val providerType: String?,
    val providerId: String?,
    val appKey: String?,
    val appVersion: String?,
    val timestamp: String,
    val deviceId: String?,
    val agreement: GamebasePushAgreement
) : ValueObject()
