package com.pridalio.android.gamebase.event

import com.pridalio.android.gamebase.event.data.GamebaseEventMessage

/**
 * Receives the library's events (logged out, push, purchase, observer...) on the main thread.
 */
fun interface GamebaseEventHandler {
    fun onReceive(message: GamebaseEventMessage)
}
