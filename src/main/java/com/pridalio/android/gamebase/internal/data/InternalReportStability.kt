/*
 * Groups the alpha, beta and real LaunchingStability values into one immutable ValueObject.
 */
package com.pridalio.android.gamebase.internal.data

import com.pridalio.android.gamebase.base.ValueObject
import com.pridalio.android.gamebase.launching.data.LaunchingStability

/**
 * Stability information for alpha, beta and real.
 *
 */
data class InternalReportStability(
    val alpha: LaunchingStability,
    val beta: LaunchingStability,
    val real: LaunchingStability
) : ValueObject() {

    /**
     * Replaces the generated data class toString with the JSON form from ValueObject's
     * toJsonString.
     */
    override fun toString(): String {
        return toJsonString()
    }
}
