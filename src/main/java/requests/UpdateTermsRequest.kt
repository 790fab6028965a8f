package requests

import com.pridalio.android.gamebase.Gamebase
import com.pridalio.android.gamebase.GamebaseSystemInfo
import org.json.JSONObject
import protocol.ApiRequest

/** Sends the user's agreement to the terms [termsSeq]: [data] (the answer to each item) is the payload. */
internal class UpdateTermsRequest(termsSeq: Int, userId: String, data: JSONObject) : ApiRequest(
    "gateway",
    "updateTerms",
    GamebaseSystemInfo.getInstance().serverApiVersion,
    GamebaseSystemInfo.getInstance().appId,
    Gamebase.getAccessToken(),
    5
) {
    init {
        putParam("userId", userId)
        putParam("termsSeq", termsSeq)
        data.keys().forEach { putValue(it, data.get(it)) }
    }
}
