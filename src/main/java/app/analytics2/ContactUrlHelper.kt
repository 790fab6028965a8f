/*
 * Checks contact requests and builds the query parameters sent with them, both driven by a csType
 * string that parseContactUrlType turns into a ContactUrlType. isContactRequestValid delegates to
 * checkContactRequest. buildContactParams fills a map only for GAMEBASE and runs every value
 * through encodeIfNeeded, so values that arrive already encoded are not encoded twice.
 */
package app.analytics2

import com.pridalio.android.gamebase.GamebaseSystemInfo
import com.pridalio.android.gamebase.base.JsonUtil
import com.pridalio.android.gamebase.base.log.Logger
import com.pridalio.android.gamebase.reportEvent
import com.pridalio.android.gamebase.contact.ContactConfiguration
import com.pridalio.android.gamebase.contact.ContactUrlType
import java.net.URLDecoder
import java.net.URLEncoder

 const val ENCODING: String = "utf-8"

 /**
  * A string that decoding changes is taken as already encoded and returned as is. Otherwise it is
  * encoded. For example, "a b" decodes to itself and becomes "a+b", while "a%20b" decodes to "a b"
  * and is kept. One that does not decode, such as "50%", is not encoded yet and becomes "50%25".
  */
 fun String.encodeIfNeeded(): String {
    val decoded = try { URLDecoder.decode(this, ENCODING) } catch (e: IllegalArgumentException) { this }
    return if (this != decoded) this else URLEncoder.encode(this, ENCODING)
}

 fun isContactRequestValid(csType: String?, name: String?, data: String?): Boolean {
    return checkContactRequest(csType, name, data)
}

 fun buildContactParams(
    csType: String?,
    gamebaseSystemInfo: GamebaseSystemInfo,
    contactConfiguration: ContactConfiguration? = null
): HashMap<String, String> {
    val params = hashMapOf<String, String>()
    // Every type other than GAMEBASE returns an empty map, including NONE and NOT_DEFINED, which
    // come from a null, empty or unknown csType.
    when (parseContactUrlType(csType)) {
        ContactUrlType.GAMEBASE -> {
            // A null storeCode leaves the key out of the map.
            gamebaseSystemInfo.storeCode?.let {
                params["storeCode"] = it.encodeIfNeeded()
            }
            params["clientVersion"] = "${gamebaseSystemInfo.appVersion}".encodeIfNeeded()
            params["sdkVersion"] = gamebaseSystemInfo.sdkVersion.encodeIfNeeded()
            params["deviceModel"] = gamebaseSystemInfo.deviceModel.encodeIfNeeded()
            params["osVersion"] = gamebaseSystemInfo.osVersion.encodeIfNeeded()
            params["deviceCountryCode"] = gamebaseSystemInfo.countryCodeOfDevice.encodeIfNeeded()
            params["usimCountryCode"] = gamebaseSystemInfo.countryCodeOfUSIM.encodeIfNeeded()
            // osCode is read from the shared GamebaseSystemInfo instance, not from the
            // gamebaseSystemInfo argument.
            params["osCode"] = GamebaseSystemInfo.getInstance().osCodeForGamebaseServer.encodeIfNeeded()
            // extraData is serialized only when the configuration exists and its extraData is
            // neither null nor empty, which is what keeps the !! on the next line from throwing.
            if (contactConfiguration?.extraData.isNullOrEmpty().not()) {
                val extraDataStr = JsonUtil.toJSONString(contactConfiguration!!.extraData)
                params["extraData"] = extraDataStr.encodeIfNeeded()
            }
        }
        else -> Unit
    }
    return params
}

 fun init() {
}

/**
 * @param csType cs type
 * @return the request is valid
 */
private fun checkContactRequest(csType: String?, name: String?, data: String?): Boolean {
    val isValidServerInfo = name?.isNotEmpty() == true && data?.isNotEmpty() == true
    var required = false

    // GAMEBASE and TOAST are valid only when name and data are both non-empty. CUSTOM and every
    // other type leave the result false. Only the else branch, which covers null, empty and
    // unrecognised types, is logged and reported.
    when (parseContactUrlType(csType)) {
        ContactUrlType.GAMEBASE, ContactUrlType.TOAST -> required = isValidServerInfo
        ContactUrlType.CUSTOM -> Unit
        else -> {
            val errorMessage = "Invalid csType : \"$csType\""
            Logger.w("GamebaseContact", errorMessage)
            reportEvent("GamebaseContact.requestContactURL", errorMessage)
        }
    }
    return required
}

private fun parseContactUrlType(csType: String?): ContactUrlType {
    // valueOf matches constant names exactly and is case-sensitive, so "gamebase" yields
    // NOT_DEFINED while "GAMEBASE" yields GAMEBASE.
    if (csType.isNullOrEmpty()) return ContactUrlType.NONE

    return try {
        ContactUrlType.valueOf(csType)
    } catch (e: IllegalArgumentException) {
        ContactUrlType.NOT_DEFINED
    }
}
