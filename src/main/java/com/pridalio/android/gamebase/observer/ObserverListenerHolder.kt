package com.pridalio.android.gamebase.observer

/** What hears an observer data. */
interface a_2 {
    /** Hears each message of the observer data it is attached to. */
    fun interface a_3 {
        fun a(message: ObserverMessage?)
    }
}
