/*
 * Turns an error with code 3011 into an internal logout, followed by a loggedOut event sent to
 * every registered event handler and to the internal report. handleLoggedOut(error) passes the
 * error's own code and message. onHeartbeatResponse always passes 3011, so every heartbeat
 * response routed to it triggers the logout.
 */
package app.analytics2

import com.pridalio.android.gamebase.base.GamebaseError
import com.pridalio.android.gamebase.base.GamebaseException
import com.pridalio.android.gamebase.base.JsonUtil
import com.pridalio.android.gamebase.base.log.Logger
import com.pridalio.android.gamebase.event.GamebaseEventHandlerManager
import com.pridalio.android.gamebase.event.data.GamebaseEventLoggedOutData
import com.pridalio.android.gamebase.event.data.GamebaseEventMessage
import com.pridalio.android.gamebase.GamebaseCoreProvider
import com.pridalio.android.gamebase.Gamebase
import errors.ResponseErrorFactory
import protocol.ApiResponse
import org.json.JSONObject

/**
 * 로그아웃 에러(3011)인 경우 내부 로그아웃을 수행하고 loggedOut 이벤트를 Event Handler 에 전달합니다.
 */
private fun handleLoggedOut(code: Int, errorMessage: String?, error: GamebaseException?) {
    // Every other code returns here, before any logout or notification.
    if (code != 3011) return
    val logoutParams: MutableMap<String, Any> = HashMap()
    logoutParams["skip_expire_gamebase_token"] = true
    logoutParams["skip_idp_logout"] = true
    logoutParams["is_internal_call"] = true
    Gamebase.logout(null, logoutParams, GamebaseCoreProvider.getInstance().internalReport, null)
    // A null or empty message falls back to GamebaseError.newErrorMessage(code). A heartbeat
    // always takes this fallback because it passes null.
    val message = if (errorMessage.isNullOrEmpty().not()) errorMessage else GamebaseError.newErrorMessage(code)
    val json = JSONObject()
    val extras = LinkedHashMap<String, String>()
    // If a put fails, the partly filled JSON is still sent. extras carries the error as a JSON
    // string nested as a string value, and it is omitted when there is no error.
    try {
        json.put("message", message)
        if (error != null) {
            extras["error"] = error.toJsonString()
        }
        if (extras.isNotEmpty()) {
            json.put("extras", JsonUtil.toJSONString(extras))
        }
    } catch (ignored: Exception) {
    }
    val handlerMessage = GamebaseEventMessage("loggedOut", json.toString())
    GamebaseEventHandlerManager.notifyAllHandlers(handlerMessage)
    Logger.w(
        "GamebaseLogoutManager",
        "Gamebase Event Handler(Logged Out) : " + (error?.toString() ?: "null")
    )
    GamebaseCoreProvider.getInstance().internalReport?.onLoggedOut(GamebaseEventLoggedOutData.from(handlerMessage.data))
}

/**
 * 에러가 로그아웃 에러이면 로그아웃 처리를 합니다.
 */
fun handleLoggedOut(error: GamebaseException?) {
    if (error == null) return
    handleLoggedOut(error.code, error.message, error)
}

/**
 * heartbeat 응답을 로그아웃 에러로 처리합니다.
 *
 * @param response heartbeat 에 대한 bff 응답
 */
internal fun onHeartbeatResponse(response: ApiResponse?) {
    handleLoggedOut(
        3011,
        null,
        if (response != null) ResponseErrorFactory.create(response, "com.pridalio.android.gamebase.GamebaseLogoutManager", "heartbeat") else null
    )
}
