package com.pridalio.android.gamebase.observer

import com.pridalio.android.gamebase.base.ValueObject
import java.util.concurrent.CopyOnWriteArraySet

/**
 * What an observer reports: its type (such as "heartbeat") and a code. A new code is sent, as an
 * [ObserverMessage], to the listeners attached to it ([ObserverBuilder]).
 */
class ObserverData(val type: String?, code: Int) : ValueObject() {
    @Transient
    internal val listeners = CopyOnWriteArraySet<ObserverListenerHolder.Listener>()

    var code: Int = code
        set(value) {
            if (field == value) return
            field = value
            val message = ObserverMessage(type, mapOf("code" to value))
            listeners.forEach { it.onMessage(message) }
        }
}
