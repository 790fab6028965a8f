/*
 * Pairs a load status with a LocalizedStringContainer and an optional exception. Companion
 * factories build results either from raw text, which is wrapped in a new container when not null,
 * or from an existing container. localizedStringContainer is never null, so callers can read it
 * even on failure.
 */
package com.pridalio.android.gamebase.language

import app.localization.LocalizedStringContainer

class LocalizedStringsResult private constructor(container: LocalizedStringContainer?, val status: Status, val exception: Exception? = null) {
    /**
     * Null raw text passes a null container on, and the property below replaces it.
     */
    private constructor(raw: String?, status: Status, exception: Exception? = null):
        this(if (raw != null) LocalizedStringContainer(raw) else null, status, exception)

    enum class Status {
        SUCCESS, FAIL
    }
    companion object {
        fun successWithRaw(localizedStringsRaw: String) = LocalizedStringsResult(localizedStringsRaw, Status.SUCCESS)
        fun failureWithRaw(localizedStringsRaw: String?, exception: Exception? = null) =  LocalizedStringsResult(localizedStringsRaw, Status.FAIL, exception)

        fun successWithContainer(gamebaseLocalizedStringContainer: LocalizedStringContainer) = LocalizedStringsResult(gamebaseLocalizedStringContainer, Status.SUCCESS)
        fun failureWithContainer(gamebaseLocalizedStringContainer: LocalizedStringContainer?, exception: Exception? = null) = LocalizedStringsResult(gamebaseLocalizedStringContainer, Status.FAIL, exception)
    }

    fun isSuccess() : Boolean {
        return status == Status.SUCCESS
    }

    /**
     * Falls back to a default-constructed container when none was given, e.g. failureWithRaw(null)
     * after a timeout.
     */
    val localizedStringContainer: LocalizedStringContainer = container ?: LocalizedStringContainer()
}
