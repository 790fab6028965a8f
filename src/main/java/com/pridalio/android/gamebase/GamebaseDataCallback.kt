package com.pridalio.android.gamebase

import com.pridalio.android.gamebase.base.GamebaseException

/**
 * Called once when an operation ends, with its data on success or its error otherwise.
 */
fun interface GamebaseDataCallback<T> {
    fun onCallback(data: T?, exception: GamebaseException?)
}
