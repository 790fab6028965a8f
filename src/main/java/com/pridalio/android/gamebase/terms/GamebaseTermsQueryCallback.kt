/*
 * Turns the web-socket reply to QueryTermsRequest into a Result2 and resumes the suspended
 * suspendQueryTerms with it. Each path resumes exactly once: transport error, missing response,
 * unsuccessful response, or a body checked for a terms key.
 */
package com.pridalio.android.gamebase.terms

import com.pridalio.android.gamebase.base.GamebaseError
import com.pridalio.android.gamebase.base.GamebaseException
import com.pridalio.android.gamebase.base.log.Logger
import app.util2.Result2
import errors.ResponseErrorFactory
import util.ErrorChecker
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume
import org.json.JSONObject
import protocol.ApiResponse
import protocol.ResponseCallback
import protocol.Request
import requests.QueryTermsRequest
import util.defaultError

internal class GamebaseTermsQueryCallback(
    private val continuation: Continuation<Result2<GamebaseException, String>>,
    private val request: QueryTermsRequest,
) : ResponseCallback {
    override fun onResponse(
        request: Request,
        response: ApiResponse?,
        e: GamebaseException?,
    ) {
        Logger.v("GamebaseTerms", "QueryTermsRequest() response : $response")
        // A transport error takes precedence over any response.
        if (ErrorChecker.isError(e)) {
            continuation.resume(Result2.failure(e))
        } else if (response == null) {
            // A missing response with no error yields defaultError().
            continuation.resume(Result2.failure(defaultError()))
        } else if (!response.isSuccessful) {
            // Server-side failures are built from the response and the API ID of the stored
            // request, not the request argument.
            continuation.resume(
                Result2.failure(
                    ResponseErrorFactory.create(
                        response,
                        GamebaseTerms::class.java.canonicalName,
                        this.request.getApiId()
                    )
                )
            )
        } else {
            try {
                // A response without a "terms" key is an error. On success the whole response
                // text is returned; GamebaseTerms.queryTerms extracts the "terms" key itself.
                JSONObject(response.toString()).getString("terms")
                continuation.resume(Result2.success(response.toString()))
            } catch (ignored: Exception) {
                // A missing terms key or response text that cannot be parsed yields error 6999.
                continuation.resume(
                    Result2.failure(
                        GamebaseError.newErrorWithAppendMessage(
                            GamebaseTerms::class.java.canonicalName, 6999,
                            "The 'terms' key is not exist in response."
                        )
                    )
                )
            }
        }
    }
}
