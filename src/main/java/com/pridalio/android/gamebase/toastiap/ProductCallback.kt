/*
 * Handles the server's reply to a single-product lookup and resumes the waiting coroutine with a
 * Result2. Checks run in a fixed order: a reported exception, then a missing response, then an
 * unsuccessful response, and last the parsing. The first check that applies resumes the
 * continuation and returns, so each reply resumes it only once.
 */
package com.pridalio.android.gamebase.toastiap

import app.iap.GetProductWithGamebaseProductIdRequest
import app.util2.Result2
import com.pridalio.android.gamebase.base.GamebaseException
import com.pridalio.android.gamebase.base.log.Logger
import protocol.ApiResponse
import protocol.ResponseCallback
import protocol.Request
import errors.ResponseErrorFactory
import util.ErrorChecker
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume

internal class ProductCallback(
    private val gamebaseProductId: String,
    private val continuation: Continuation<Result2<GamebaseException, GamebaseToastIap.GamebaseProduct?>>,
    private val productRequest: GetProductWithGamebaseProductIdRequest,
) : ResponseCallback {

    override fun onResponse(
        request: Request,
        response: ApiResponse?,
        exception: GamebaseException?,
    ) {
        Logger.v("GamebaseToastIap", "getProductWithGamebaseProductIdRequest($gamebaseProductId) : $response")

        // Runs first, so a failing exception wins even when a response also arrived.
        if (ErrorChecker.isError(exception)) {
            continuation.resume(Result2.failure(exception))
            return
        }

        // A null response with no error resumes with webSocketResponseError.
        if (response == null) {
            continuation.resume(Result2.failure(webSocketResponseError))
            return
        }

        if (!response.isSuccessful) {
            continuation.resume(
                Result2.failure(
                    ResponseErrorFactory.create(
                        response,
                        GamebaseToastIap::class.java.name,
                        productRequest.getApiId()
                    )
                )
            )
            return
        }

        // If from returns null or the response holds no product, the result still counts as
        // success and carries null instead of a failure.
        val productResponse =
            GamebaseToastIap.GamebaseProductResponse.from(response.toString())

        continuation.resume(Result2.success(productResponse?.product))
    }
}
