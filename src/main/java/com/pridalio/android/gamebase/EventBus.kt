/*
 * Keeps one process-wide listener list; register skips a listener already present, so each hears
 * an event once. post walks a snapshot of the CopyOnWriteArrayList, so changes during delivery do
 * not disturb it, and passes only ServerPushData to ServerPushListeners; other events are dropped.
 */
package com.pridalio.android.gamebase

import com.pridalio.android.gamebase.serverpush.ServerPushData
import java.util.concurrent.CopyOnWriteArrayList
import serverpushevent.ServerPushListener

/**
 * Passes the library's internal events to the listeners registered for them: a ServerPushData to
 * each ServerPushListener.
 */
class EventBus private constructor() {
    private val listeners = CopyOnWriteArrayList<Any>()

    fun register(listener: Any) {
        if (listener !in listeners) listeners.add(listener)
    }

    fun unregister(listener: Any) {
        listeners.remove(listener)
    }

    fun post(event: Any) {
        listeners.forEach { listener ->
            if (event is ServerPushData && listener is ServerPushListener) listener.onServerPush(event)
        }
    }

    companion object {
        private val instance = EventBus()

        @JvmStatic
        fun getInstance(): EventBus = instance
    }
}
