package com.pridalio.android.gamebase

import com.pridalio.android.gamebase.base.ValueObject

/**
 * The game's settings, given to the start.
 */
class GamebaseConfiguration(
    val appId: String,
    val appVersion: String,
    val serverApiVersion: String
) : ValueObject()
