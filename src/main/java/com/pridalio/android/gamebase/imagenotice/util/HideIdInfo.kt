/*
 * Records one hidden notice id; hide time defaults to now, hide type to HIDE_24_HOURS, toString
 * gives JSON.
 */
package com.pridalio.android.gamebase.imagenotice.util

import com.pridalio.android.gamebase.base.ValueObject

data class HideIdInfo(
    val id: Long,
    val hideTimeMs: Long = currentTime(),
    val hideType: String = "HIDE_24_HOURS"
) : ValueObject() {
    override fun toString(): String {
        return toJsonString()
    }
}
