package com.pridalio.android.gamebase.observer

/** Attaches a listener to an observer data: `b_2().a(data).b(listener)`. */
class b_2 {
    private var data: ObserverData? = null

    /** The data the next listener is attached to. */
    fun a(data: ObserverData): b_2 = apply { this.data = data }

    /** Attaches [listener] to the data; attaching it again changes nothing. */
    fun b(listener: a_2.a_3) {
        data?.listeners?.add(listener)
    }
}
