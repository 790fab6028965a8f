package requests

import com.pridalio.android.gamebase.GamebaseSystemInfo
import protocol.ApiRequest

/** Asks the game server for the game's image notices, for this client and display language. */
class ImageNoticeRequest : ApiRequest(
    "launching",
    "getImageNotices",
    GamebaseSystemInfo.getInstance().serverApiVersion,
    GamebaseSystemInfo.getInstance().appId,
    null,
    5
) {
    init {
        val systemInfo = GamebaseSystemInfo.getInstance()
        putParam("appId", systemInfo.appId)
        putParam("clientVersion", systemInfo.appVersion)
        putParam("osCode", systemInfo.osCodeForGamebaseServer)
        putParam("displayLanguage", systemInfo.displayLanguageCode)
    }
}
