/*
 * Holds a user's level and optional channel, character and class ids, lets another instance
 * overwrite them field by field, and flattens them into a map for analytics.
 */
package com.pridalio.android.gamebase.analytics.data

import com.pridalio.android.gamebase.base.ValueObject

class GameUserData(userLevel: Int) : ValueObject() {
    @JvmField
    var userLevel = 0
    @JvmField
    var channelId: String? = null
    @JvmField
    var characterId: String? = null
    @JvmField
    var classId: String? = null

    /**
     * The level is always copied, even 0; each id is copied only when non-empty, so a null or
     * empty incoming id keeps the current one.
     */
    fun mergeWith(userData: GameUserData) {
        userLevel = userData.userLevel
        if (!userData.channelId.isNullOrEmpty()) {
            channelId = userData.channelId
        }

        if (!userData.characterId.isNullOrEmpty()) {
            characterId = userData.characterId
        }

        if (!userData.classId.isNullOrEmpty()) {
            classId = userData.classId
        }
    }

    /**
     * Only userLevel is always present; empty ids are left out rather than sent as blanks.
     */
    fun toMap(): MutableMap<String, Any?> {
        val map = mutableMapOf<String, Any?>()
        map["userLevel"] = userLevel

        if (!channelId.isNullOrEmpty()) {
            map["channelId"] = channelId
        }

        if (!characterId.isNullOrEmpty()) {
            map["characterId"] = characterId
        }

        if (!classId.isNullOrEmpty()) {
            map["classId"] = classId
        }

        return map
    }

    init {
        this.userLevel = userLevel
    }
}
