package com.pridalio.android.gamebase.base.push

import com.pridalio.android.gamebase.base.ValueObject

/**
 * The settings push is registered with: the push app key, the push type and the zone.
 */
class GamebaseToastPushInitSettings @JvmOverloads constructor(
    val appKey: String,
    val pushType: String,
    val zoneType: String? = null
) : ValueObject()
