package requests

import com.pridalio.android.gamebase.Gamebase
import com.pridalio.android.gamebase.GamebaseSystemInfo
import protocol.ApiRequest

/** Asks the game server for the game's terms; the user, when one is logged in, is named. */
internal class QueryTermsRequest(userId: String?) : ApiRequest(
    "gateway",
    "queryTerms",
    GamebaseSystemInfo.getInstance().serverApiVersion,
    GamebaseSystemInfo.getInstance().appId,
    Gamebase.getAccessToken(),
    5
) {
    init {
        userId?.let { putParam("userId", it) }
    }
}
