package com.pridalio.android.gamebase

import com.pridalio.android.gamebase.base.ValueObject
import com.pridalio.android.gamebase.base.auth.AuthProvider

/**
 * The game's settings, given to the start: the app's identity, the game server's web socket
 * addresses (tried in order), the launching zone ("alpha", "beta" or "real"), the store the game
 * sells through, and the login providers the game hands in by provider name.
 */
class GamebaseConfiguration @JvmOverloads constructor(
    val appId: String,
    val appVersion: String,
    val serverApiVersion: String,
    val serverUrlList: List<String>,
    val zoneType: String = "real",
    val storeCode: String? = null,
    @Transient val authProviders: Map<String, AuthProvider> = emptyMap()
) : ValueObject()
