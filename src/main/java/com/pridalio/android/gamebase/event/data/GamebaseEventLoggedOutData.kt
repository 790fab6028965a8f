package com.pridalio.android.gamebase.event.data

import com.pridalio.android.gamebase.base.ValueObject

/**
 * The data of a "loggedOut" event: its message and extras.
 */
class GamebaseEventLoggedOutData(val message: String?, val extras: String?) : ValueObject() {
    companion object {
        /** The data read from the event's JSON; null when it is null or not such JSON. */
        @JvmStatic
        fun from(json: String?): GamebaseEventLoggedOutData? = try {
            fromJson(json, GamebaseEventLoggedOutData::class.java)
        } catch (e: Exception) {
            null
        }
    }
}
