package com.pridalio.android.gamebase.observer

/** What hears an observer data. */
interface ObserverListenerHolder {
    /** Hears each message of the observer data it is attached to. */
    fun interface Listener {
        fun onMessage(message: ObserverMessage?)
    }
}
