package com.pridalio.android.gamebase.internal.listeners

import com.pridalio.android.gamebase.GamebaseConfiguration
import com.pridalio.android.gamebase.base.GamebaseException
import com.pridalio.android.gamebase.base.ValueObject
import com.pridalio.android.gamebase.launching.data.LaunchingInfo

/**
 * Core initialization information
 * class : It provides the configuration, the launching information and the error, if any.
 *
 */
data class GamebaseCoreDataInitializeResult(
    val configuration: GamebaseConfiguration,
    val launchingInfo: LaunchingInfo?,
    val gbException: GamebaseException?
) : ValueObject()
