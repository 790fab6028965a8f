/*
 * Pairs a user level with the time it was reached and flattens both into a map.
 */
package com.pridalio.android.gamebase.analytics.data

import com.pridalio.android.gamebase.base.ValueObject
import com.pridalio.android.gamebase.base.log.Logger

class LevelUpData(userLevel: Int, levelUpTime: Long) : ValueObject() {
    var userLevel = 0
    var levelUpTime: Long = 0

    /**
     * The time goes out under the key "levelUp", not the field's name.
     */
    fun toMap(): Map<String, Any?> {
        return mapOf(
            "userLevel" to userLevel,
            "levelUp" to levelUpTime
        )
    }

    companion object {
        private const val TAG = "LevelUpData"
    }

    init {
        this.userLevel = userLevel
        this.levelUpTime = levelUpTime

        // A negative time is only logged; it is still stored and sent.
        if (levelUpTime < 0) {
            Logger.w(TAG, "levelUpTime should be positive value.")
        }
    }
}
