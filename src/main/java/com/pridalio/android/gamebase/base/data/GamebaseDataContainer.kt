/*
 * Wraps a nullable string as a value object whose toString returns toJsonString().
 */
package com.pridalio.android.gamebase.base.data

import com.pridalio.android.gamebase.base.ValueObject

data class GamebaseDataContainer(
    val data: String?
) : ValueObject() {

    override fun toString(): String {
        return toJsonString()
    }
}
