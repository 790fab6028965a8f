package com.pridalio.android.gamebase.event

import com.pridalio.android.gamebase.event.data.GamebaseEventMessage
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import testutil.idleMainUntil

@RunWith(RobolectricTestRunner::class)
class GamebaseEventHandlerManagerTest {
    @After
    fun tearDown() = GamebaseEventHandlerManager.removeAllHandlers()

    @Test
    fun deliversToAddedHandlersAndNotToRemovedOnes() {
        val kept = mutableListOf<GamebaseEventMessage>()
        val removed = mutableListOf<GamebaseEventMessage>()
        val removedHandler = GamebaseEventHandler { removed.add(it) }
        GamebaseEventHandlerManager.addHandler { kept.add(it) }
        GamebaseEventHandlerManager.addHandler(removedHandler)
        GamebaseEventHandlerManager.removeHandler(removedHandler)

        val message = GamebaseEventMessage("loggedOut", "{}")
        GamebaseEventHandlerManager.notifyAllHandlers(message)

        idleMainUntil { kept.isNotEmpty() }
        assertEquals(listOf(message), kept)
        assertEquals(emptyList<GamebaseEventMessage>(), removed)
    }
}
