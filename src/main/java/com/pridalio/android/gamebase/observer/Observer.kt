package com.pridalio.android.gamebase.observer

/** The game's observer: hears each change of the observer data the library registered. */
interface Observer {
    fun onUpdate(message: ObserverMessage?)
}
