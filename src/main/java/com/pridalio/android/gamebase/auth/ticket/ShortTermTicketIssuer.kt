/*
 * Issues a short-term ticket by sending an ApiRequest over a GamebaseWebSocket and turning its
 * callback into a suspending return value. All three public functions delegate to
 * suspendIssueShortTermTicketInternal and differ only in which request object is sent. The result
 * is a Pair: on success the ticket string with a null error, otherwise a null ticket with the
 * error. Errors built here are tagged with PACKAGE, and missing-socket, null-response and
 * unparsable-ticket cases are also logged, and the last two are reported through reportEvent.
 */
package com.pridalio.android.gamebase.auth.ticket

import com.pridalio.android.gamebase.GamebaseWebSocket
import com.pridalio.android.gamebase.auth.ticket.data.ShortTermTicketInfo
import com.pridalio.android.gamebase.auth.ticket.data.ShortTermsTicketRequestInfo
import com.pridalio.android.gamebase.base.GamebaseError
import com.pridalio.android.gamebase.base.GamebaseException
import com.pridalio.android.gamebase.base.log.Logger
import com.pridalio.android.gamebase.reportEvent
import util.ErrorChecker
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine
import protocol.Request
import app.auth.request.IssueShortTermTicketRequest
import app.auth.request.IssueShortTermTicketWithoutLoginRequest
import errors.ResponseErrorFactory
import protocol.ApiRequest
import protocol.ApiResponse
import protocol.ResponseCallback

/**
 * Log tag for every Logger call in this file.
 */
private const val TAG = "ShortTermTicket"
/**
 * Passed to GamebaseError and ResponseErrorFactory so that each error created here carries this
 * domain.
 */
private const val PACKAGE = "com.pridalio.android.gamebase.auth.ticket.ShortTermTicket"

/**
 * Sends a request the caller has already built; info is used only for the userId in the log line.
 */
suspend fun issueTicket(
    webSocket: GamebaseWebSocket?,
    info: ShortTermsTicketRequestInfo,
    request: ApiRequest
): Pair<String?, GamebaseException?> {
    return suspendIssueShortTermTicketInternal(webSocket, info, request)
}

suspend fun requestTicket(
    webSocket: GamebaseWebSocket?,
    info: ShortTermsTicketRequestInfo
): Pair<String?, GamebaseException?> {
    // Same handling as requestTicketWithoutLogin; only the request type sent over the socket differs.
    return suspendIssueShortTermTicketInternal(
        webSocket, info,
        IssueShortTermTicketRequest(info)
    )
}

suspend fun requestTicketWithoutLogin(
    webSocket: GamebaseWebSocket?,
    info: ShortTermsTicketRequestInfo
): Pair<String?, GamebaseException?> {
    // Sends the without-login request type; the result handling is shared with requestTicket.
    return suspendIssueShortTermTicketInternal(
        webSocket, info,
        IssueShortTermTicketWithoutLoginRequest(info)
    )
}

/**
 * suspendCoroutine bridges the callback API, so every branch below must call resume exactly once:
 * a second resume throws IllegalStateException, and a missing one leaves the caller suspended
 * forever.
 */
private suspend fun suspendIssueShortTermTicketInternal(
    webSocket: GamebaseWebSocket?,
    info: ShortTermsTicketRequestInfo,
    request: ApiRequest
): Pair<String?, GamebaseException?> = suspendCoroutine { continuation ->
    if (webSocket != null) {
        webSocket.request(request, object : ResponseCallback {
            override fun onResponse(
                sentRequest: Request,
                response: ApiResponse?,
                exception: GamebaseException?
            ) {
                // Logs the API id, the user id and the raw response before any branching, so
                // failures are traced too.
                Logger.v(
                    TAG,
                    request.getApiId() + "(" + info.userId + ") : " + response
                )
                // The response is examined only when the socket reports no failure; otherwise the
                // socket's exception is returned as is.
                if (ErrorChecker.isSuccess(exception)) {
                    // response is expected not to be null
                    if (response == null) {
                        // The same text is used for the log, the error message and the reported
                        // event.
                        val warnMessage = "GamebaseException is null but response is null, too!"

                        Logger.w(TAG, warnMessage)

                        val error: GamebaseException = GamebaseError.newErrorWithAppendMessage(
                            PACKAGE, 8999,
                            warnMessage
                        )
                        reportEvent(
                            "suspendIssueShortTermTicketInternal", warnMessage, error
                        )
                        continuation.resume(Pair(null, error))
                        // Returning here keeps the code below from running and resuming the
                        // continuation a second time.
                        return
                    }

                    // A delivered response can still carry a server-side failure, which is checked
                    // separately from the transport exception.
                    if (response.isSuccessful) { // succeeded
                        // The ticket is parsed from the response's toString text; from returns
                        // null when that text is not valid JSON.
                        val shortTermTicketInfo = ShortTermTicketInfo.from(
                            response.toString()
                        )
                        val ticket = shortTermTicketInfo?.ticket
                        // Both a parse failure and a response without a ticket field end up here.
                        if (ticket == null) {
                            val warnMessage =
                                "Failed to convert response to ShortTermTicketInfo VO.\nresponse : $response"

                            Logger.w(TAG, warnMessage)

                            val error: GamebaseException =
                                GamebaseError.newErrorWithAppendMessage(
                                    PACKAGE, 8999,
                                    warnMessage
                                )
                            reportEvent(
                                "suspendIssueShortTermTicketInternal", warnMessage, error
                            )
                            continuation.resume(Pair(null, error))
                            return
                        }
                        continuation.resume(Pair(ticket, null))
                    } else { // failed
                        // Converts the failed response into an exception tagged with PACKAGE and
                        // the request's API id.
                        continuation.resume(
                            Pair(
                                null, ResponseErrorFactory.create(
                                    response,
                                    PACKAGE,
                                    request.getApiId()
                                )
                            )
                        )
                    }
                } else {
                    Logger.w(TAG, "webSocket.request() failed : $exception")

                    // Passes the socket's own exception through without wrapping it.
                    continuation.resume(Pair(null, exception))
                }
            }
        })
    } else {
        // webSocket is nullable
        continuation.resume(
            Pair(
                null, GamebaseError.newErrorWithAppendMessage(
                    PACKAGE,
                    8999, "'webSocket' is null"
                )
            )
        )
    }

}
