/*
 * Carries the values each analytics request reads: three fixed strings set at construction, plus
 * login fields that can change later.
 */
package app.analytics

internal data class AnalyticsRequestBaseInfo(
    private val appId: String,
    private val clientVersion: String,
    private val serverApiVersion: String
) {
    var accessToken: String? = null
    /**
     * A null userId, idPCode or thirdIdPCode is simply left out of the request.
     */
    var userId: String? = null
    var idPCode: String? = null
    var thirdIdPCode: String? = null

    fun getAppIdentifier(): String {
        return appId
    }

    fun getClientVersionValue(): String {
        return clientVersion
    }

    fun getServerApiVersionValue(): String {
        return serverApiVersion
    }
}
