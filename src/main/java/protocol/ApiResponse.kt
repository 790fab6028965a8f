package protocol

import org.json.JSONObject

/**
 * A message from the game server: the header tells the transaction it answers and whether it
 * succeeded; the rest of the JSON is the answer's data. A message that answers no request is a
 * server push, whose fields are under "serverPush".
 */
class ApiResponse(val body: String) {
    private val json = JSONObject(body)
    private val header: JSONObject = json.optJSONObject("header") ?: JSONObject()
    private val serverPush: JSONObject = json.optJSONObject("serverPush") ?: JSONObject()

    val transactionId: String? = header.optString("transactionId").ifEmpty { null }

    val isSuccessful: Boolean = header.optBoolean("isSuccessful", false)

    fun returnCode(): Int = header.optInt("resultCode", 0)

    fun errorMessage(): String? = header.optString("resultMessage").ifEmpty { null }

    fun getEventName(): String? = serverPush.text("eventName")
    fun getPushType(): String? = serverPush.text("pushType")
    fun getPushId(): String? = serverPush.text("pushId")
    fun getPushData(): String? = serverPush.text("pushData")
    fun getBoard(): String? = serverPush.text("board")
    fun getCategory(): String? = serverPush.text("category")
    fun getReferenceId(): Boolean? = if (serverPush.has("referenceId")) serverPush.optBoolean("referenceId") else null
    fun getReason(): String? = serverPush.text("reason")
    fun getButtonLabel(): String? = serverPush.text("buttonLabel")
    fun getCloudData(): String? = serverPush.text("cloudData")

    override fun toString(): String = body

    private fun JSONObject.text(key: String): String? = if (isNull(key)) null else optString(key)
}
