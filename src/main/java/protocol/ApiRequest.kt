package protocol

import org.json.JSONObject

/**
 * A request the web socket client sends, one at a time: it gets a transaction [id] when it is
 * sent, and the caller retries a failed one [retryCount] times.
 */
abstract class WebSocketRequest(private val apiId: String, val retryCount: Int) {
    @Volatile
    var id: String? = null

    fun getApiId(): String = apiId

    /** The text sent on the socket, carrying [id]. */
    abstract fun toMessage(): String
}

/**
 * A game-server API call: the header names the product, API, API version, app and user token;
 * parameters and payload carry the call's values.
 */
open class ApiRequest(
    private val productId: String,
    apiId: String,
    private val apiVersion: String,
    private val appId: String,
    private val accessToken: String?,
    retryCount: Int
) : WebSocketRequest(apiId, retryCount) {
    private val parameters = JSONObject()
    private val payload = JSONObject()

    fun putParam(key: String, value: Any?) {
        parameters.put(key, wrap(value))
    }

    fun putValue(key: String, value: Any?) {
        payload.put(key, wrap(value))
    }

    override fun toMessage(): String = JSONObject()
        .put("header", JSONObject()
            .put("productId", productId)
            .put("apiId", getApiId())
            .put("apiVersion", apiVersion)
            .put("appId", appId)
            .put("accessToken", accessToken)
            .put("transactionId", id))
        .put("parameter", parameters)
        .put("payload", payload)
        .toString()

    override fun toString(): String = toMessage()

    // Maps, lists and JSON go in as JSON; other objects (such as enums) as their text.
    private fun wrap(value: Any?): Any? = JSONObject.wrap(value) ?: value.toString()
}
