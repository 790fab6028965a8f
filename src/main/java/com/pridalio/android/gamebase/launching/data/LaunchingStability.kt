package com.pridalio.android.gamebase.launching.data

import com.pridalio.android.gamebase.base.ValueObject

/**
 * The stability report's settings for one zone: the logger's app key and its version, whether
 * reports are sent (to all users or to chosen ones) and from which level.
 */
class LaunchingStability(
    val appKey: String,
    val appKeyVersion: Long,
    val isUseFlag: Boolean,
    val isUseFlagSpecificUser: Boolean,
    val logLevel: String
) : ValueObject()
