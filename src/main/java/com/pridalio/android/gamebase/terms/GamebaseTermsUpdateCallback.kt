package com.pridalio.android.gamebase.terms

import com.pridalio.android.gamebase.base.GamebaseException
import com.pridalio.android.gamebase.base.log.Logger
import errors.hasError
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume
import network.ApiResponse
import network.ResponseCallback
import protocol.Request
import requests.UpdateTermsRequest
import util.defaultError

/**
 * Maps a response to the continuation. Null means success, and every failure path resumes with a
 * non-null exception.
 */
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
        if (hasError(e)) {
            continuation.resume(e)
        } else if (response == null) {
            // A missing response without an error is reported as defaultError rather than success.
            continuation.resume(defaultError())
        } else if (!response.isSuccessful) {
            continuation.resume(
                response.toException(
                    GamebaseTerms::class.java.canonicalName,
                    this.request.requestName()
                )
            )
        } else {
            continuation.resume(null)
        }
    }
}
