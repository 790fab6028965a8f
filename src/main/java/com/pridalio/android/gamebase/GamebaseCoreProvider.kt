package com.pridalio.android.gamebase

import android.content.Context

/**
 * The core every part of the library reaches: the app's context, the parts the start creates and
 * the one flag that says the start has finished.
 */
class GamebaseCoreProvider private constructor() {
    /** The application context, set by the start. */
    var context: Context? = null
        internal set

    /** The stability report, created by the start. */
    internal var internalReport: GamebaseInternalReport? = null

    /** Whether reports take the zone from the system info rather than the last stored zone. */
    var isZoneTypeFromSystem: Boolean = false
        internal set

    @Volatile
    internal var initialized: Boolean = false

    private val gamebaseLanguage = GamebaseLanguage()

    fun isInitialized(): Boolean = initialized

    fun getLanguage(): GamebaseLanguage = gamebaseLanguage

    companion object {
        private val instance = GamebaseCoreProvider()

        @JvmStatic
        fun getInstance(): GamebaseCoreProvider = instance
    }
}
