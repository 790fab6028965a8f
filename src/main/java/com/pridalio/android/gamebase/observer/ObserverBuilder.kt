package com.pridalio.android.gamebase.observer

/**
 * Attaches a listener to an observer data: `ObserverBuilder().setData(data).addListener(listener)`.
 */
class ObserverBuilder {
    private var data: ObserverData? = null

    /** The data the next listener is attached to. */
    fun setData(data: ObserverData): ObserverBuilder = apply { this.data = data }

    /** Attaches [listener] to the data; attaching it again changes nothing. */
    fun addListener(listener: ObserverListenerHolder.Listener) {
        data?.listeners?.add(listener)
    }
}
