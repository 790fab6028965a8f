/*
 * Builds a "setUserMeta" call whose metadata is the game user data's map, sent unchanged.
 */
package app.analytics

import com.pridalio.android.gamebase.analytics.data.GameUserData

internal class GameUserDataRequest(gameUserData: GameUserData, baseInfo: AnalyticsRequestBaseInfo) :
    SetUserMetaRequest(baseInfo) {
    init {
        val userMetaDataMap: MutableMap<String, Any?> = gameUserData.toMap()
        putValue(AnalyticsKeys.USER_META_DATA, userMetaDataMap)
    }
}
