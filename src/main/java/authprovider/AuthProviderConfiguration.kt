package authprovider

import org.json.JSONObject

/**
 * A login provider's settings from the launching information ("launching.app.idP.<provider>"):
 * client id, token kind, the login page's URL and title.
 */
class AuthProviderConfiguration(private val providerName: String, private val settings: JSONObject) {
    fun getProviderName(): String = providerName
    fun getClientId(): String? = text("clientId")
    fun getTokenKind(): String? = text("tokenKind")
    fun getGamebaseUrl(): String? = settings.optJSONObject("loginUrls")?.let { if (it.isNull("gamebaseUrl")) null else it.optString("gamebaseUrl") }
    fun getTitle(): String? = text("title")
    fun getTitleBgColor(): String? = text("titleBgColor")
    fun getTitleTextColor(): String? = text("titleTextColor")

    private fun text(key: String): String? = if (settings.isNull(key)) null else settings.optString(key)
}
