/*
 * Builds a "setUserMeta" call whose metadata is the game user data map with the new level and
 * level-up time added.
 */
package app.analytics

import com.pridalio.android.gamebase.analytics.data.GameUserData
import com.pridalio.android.gamebase.analytics.data.LevelUpData

internal class LevelUpRequest(
    levelUpData: LevelUpData,
    gameUserData: GameUserData,
    baseInfo: AnalyticsRequestBaseInfo
) : SetUserMetaRequest(baseInfo) {
    init {
        val userMetaDataMap: MutableMap<String, Any?> = getUserMetaDataMap(levelUpData, gameUserData)
        putValue(AnalyticsKeys.USER_META_DATA, userMetaDataMap)
    }

    private fun getUserMetaDataMap(
        levelUpData: LevelUpData,
        gameUserData: GameUserData
    ): MutableMap<String, Any?> {
        val resultMap: MutableMap<String, Any?> = gameUserData.toMap()

        // put() overwrites existing keys, so any userLevel or levelUpTime already in the user data
        // map gives way to the level-up values.
        resultMap.put("userLevel", levelUpData.userLevel)
        resultMap.put("levelUpTime", levelUpData.levelUpTime)

        return resultMap
    }
}
