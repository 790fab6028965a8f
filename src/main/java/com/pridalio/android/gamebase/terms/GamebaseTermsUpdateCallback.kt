/*
 * Resumes the suspended suspendUpdateTerms with the outcome of an UpdateTermsRequest, null on
 * success and otherwise an exception, resuming exactly once on each path.
 */
package com.pridalio.android.gamebase.terms

import com.pridalio.android.gamebase.base.GamebaseException
import com.pridalio.android.gamebase.base.log.Logger
import errors.ResponseErrorFactory
import util.ErrorChecker
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume
import protocol.ApiResponse
import protocol.ResponseCallback
import protocol.Request
import requests.UpdateTermsRequest
import util.defaultError

internal class GamebaseTermsUpdateCallback(
    private val continuation: Continuation<GamebaseException?>,
    private val request: UpdateTermsRequest,
) : ResponseCallback {
    override fun onResponse(
        request: Request,
        response: ApiResponse?,
        e: GamebaseException?,
    ) {
        Logger.v("GamebaseTerms", "UpdateTermsRequest() response : $response")
        // The transport error takes precedence; a null response with no error becomes
        // defaultError(), and an unsuccessful one is built from the response and the stored
        // request's API ID.
        if (ErrorChecker.isError(e)) {
            continuation.resume(e)
        } else if (response == null) {
            continuation.resume(defaultError())
        } else if (!response.isSuccessful) {
            continuation.resume(
                ResponseErrorFactory.create(
                    response,
                    GamebaseTerms::class.java.canonicalName,
                    this.request.getApiId()
                )
            )
        } else {
            // A successful response returns no body to the caller; only the absence of an error is
            // reported.
            continuation.resume(null)
        }
    }
}
