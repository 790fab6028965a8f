package com.pridalio.android.gamebase

import com.pridalio.android.gamebase.base.GamebaseException

/**
 * Called once when an operation ends: with null on success, with the error otherwise.
 */
fun interface GamebaseCallback {
    fun onCallback(exception: GamebaseException?)
}
