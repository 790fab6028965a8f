package com.pridalio.android.gamebase.launching.data

import authprovider.AuthProviderConfiguration
import com.pridalio.android.gamebase.base.ValueObject
import org.json.JSONObject

/**
 * The launching information the game server gives at the start: the game's settings, read from
 * their paths in the launching document.
 */
class LaunchingInfo(json: JSONObject) {
    val appTypeCode: String? = json.text("launching.app.typeCode")
    val defaultLanguageCodeFromLaunching: String? = json.text("launching.app.language.defaultLanguage")
    val deviceLanguageCodeFromLaunching: String? = json.text("launching.app.language.deviceLanguage")
    val termsUrl: String? = json.text("launching.app.termsService.termsUrl")
    val showTermsFlag: Boolean = json.text("launching.app.termsService.showTermsFlag").toBoolean()
    val statusCode: Int = json.text("launching.status.code")?.toIntOrNull() ?: 0
    val pushAppKey: String? = json.text("tcProduct.push.appKey")
    val iapAppKey: String? = json.text("tcProduct.iap.appKey")
    val communityUrl: String? = json.text("launching.app.community.url")
    val customerServiceType: String? = json.text("launching.app.customerService.type")
    val customerServiceUrl: String? = json.text("launching.app.customerService.url")

    /** The stability report's settings, or null when the document has none that can be read. */
    val stability: LaunchingStability? = json.text("launching.tcgbClient.stability")?.let {
        try {
            ValueObject.fromJson(it, LaunchingStability::class.java)
        } catch (e: Exception) {
            null
        }
    }

    private val idP: JSONObject? = json.optJSONObject("launching")?.optJSONObject("app")?.optJSONObject("idP")

    /** A login provider's settings ("launching.app.idP.<provider>"), if the game has them. */
    fun getAuthProviderConfiguration(providerName: String): AuthProviderConfiguration? =
        idP?.optJSONObject(providerName)?.let { AuthProviderConfiguration(providerName, it) }

    private companion object {
        // The text at a dotted path, or null where the path is missing.
        fun JSONObject.text(path: String): String? {
            val keys = path.split(".")
            var node: JSONObject = this
            keys.dropLast(1).forEach { node = node.optJSONObject(it) ?: return null }
            return if (node.isNull(keys.last())) null else node.optString(keys.last())
        }
    }
}
