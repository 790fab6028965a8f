package com.pridalio.android.gamebase.event

import app.util2.AppScope
import com.pridalio.android.gamebase.event.data.GamebaseEventMessage
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.util.concurrent.CopyOnWriteArrayList

internal object GamebaseEventHandlerManager {
    // Iterating gives a snapshot, so a handler may add or remove handlers while they are notified.
    private val handlers = CopyOnWriteArrayList<GamebaseEventHandler>()

    @JvmStatic
    fun getHandlers(): MutableList<GamebaseEventHandler> {
        return handlers
    }

    @JvmStatic
    fun addHandler(handler: GamebaseEventHandler) {
        handlers.add(handler)
    }

    /**
     * Handlers run one after another, each switched to the main thread. The list is read when the
     * coroutine runs, not when this is called; a change made meanwhile is seen by the next event.
     */
    @JvmStatic
    fun notifyAllHandlers(message: GamebaseEventMessage) {
        AppScope.launchNamed("GamebaseEventHandlerManager.notify") {
            getHandlers().forEach {
                withContext(Dispatchers.Main) {
                    it.onReceive(message)
                }
            }
        }
    }

    @JvmStatic
    fun removeAllHandlers() {
        // Removes a snapshot copy, so the list is not iterated while it is being changed.
        handlers.removeAll(handlers.toList())
    }

    @JvmStatic
    fun removeHandler(handler: GamebaseEventHandler) {
        handlers.remove(handler)
    }
}
