package com.pridalio.android.gamebase

import android.app.Activity
import app.analytics2.buildContactParams
import app.analytics2.isContactRequestValid
import app.util2.AppScope
import com.pridalio.android.gamebase.auth.ticket.data.ShortTermTicketInfoForContact
import com.pridalio.android.gamebase.auth.ticket.data.ShortTermsTicketRequestInfo
import com.pridalio.android.gamebase.auth.ticket.requestTicket
import com.pridalio.android.gamebase.base.GamebaseError
import com.pridalio.android.gamebase.base.GamebaseException
import com.pridalio.android.gamebase.base.log.Logger
import com.pridalio.android.gamebase.contact.ContactConfiguration
import com.pridalio.android.gamebase.contact.ContactUrlType
import com.pridalio.android.gamebase.util.runOnUiThread
import util.ErrorChecker
import webutil.addQuery
import webutil.toQueryString

/**
 * The customer-service page: its URL, made from the launching information's customer-service type
 * and URL, and shown in the web view. The library's own type gets the device's values and a
 * short-term ticket for the logged-in user; the cloud's and the game's own page get the URL as it
 * is. The start creates it.
 */
internal class GamebaseContact(
    private val webSocket: GamebaseWebSocket
) {
    companion object {
        private const val TAG = "GamebaseContact"
        private const val DOMAIN = "com.pridalio.android.gamebase.GamebaseContact"
        private const val PURPOSE = "OpenContact"
        private const val TICKET_LENGTH = 10
    }

    /** Shows the customer-service page in the web view; the callback hears its close or the error. */
    fun openContact(activity: Activity, configuration: ContactConfiguration, callback: GamebaseCallback) {
        requestContactURL(configuration) { url, error ->
            if (ErrorChecker.isError(error)) {
                Logger.w(TAG, "openContact : $error")
                callback.onCallback(error)
                return@requestContactURL
            }
            WebViewStaticWrapper.showWebView(activity, url, null, callback)
        }
    }

    /** Gives the customer-service URL on the UI thread, or the error that refused it. */
    fun requestContactURL(configuration: ContactConfiguration, callback: GamebaseDataCallback<String>) {
        AppScope.launchNamed("$TAG.requestContactURL") {
            val (url, error) = contactUrl(configuration)
            runOnUiThread { callback.onCallback(url, error) }
        }
    }

    private suspend fun contactUrl(configuration: ContactConfiguration): Pair<String?, GamebaseException?> {
        val launchingInfo = GamebaseCoreProvider.getInstance().launchingInfo
        val csType = launchingInfo?.customerServiceType
        val csUrl = launchingInfo?.customerServiceUrl
        val userId = Gamebase.getUserID()
        // The game's own page needs only its URL; the other types need the URL and a logged-in user.
        val valid = isContactRequestValid(csType, csUrl, userId) || csType == ContactUrlType.CUSTOM.name
        if (!valid || csUrl.isNullOrEmpty()) {
            val message = "Customer service \"$csType\" with URL \"$csUrl\" and user \"$userId\" can't be opened."
            Logger.w(TAG, message)
            return Pair(null, GamebaseError.newErrorWithAppendMessage(DOMAIN, 6941, message))
        }

        val params = buildContactParams(csType, GamebaseSystemInfo.getInstance(), configuration)
        if (csType == ContactUrlType.GAMEBASE.name && userId != null) {
            val (ticket, error) = requestTicket(webSocket, ShortTermsTicketRequestInfo(userId, PURPOSE, TICKET_LENGTH))
            if (ticket == null) {
                Logger.w(TAG, "Contact ticket error : $error")
                return Pair(null, GamebaseError.newError(DOMAIN, 6942, error))
            }
            val ticketInfo = ShortTermTicketInfoForContact(ticket, PURPOSE, userId)
            params["ticket"] = ticketInfo.ticket
            params["purpose"] = ticketInfo.purpose
            params["userId"] = ticketInfo.userId
        }
        return Pair(csUrl.addQuery(params.toQueryString()), null)
    }
}
