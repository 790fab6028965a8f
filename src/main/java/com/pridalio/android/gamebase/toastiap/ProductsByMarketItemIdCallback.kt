/*
 * Handles the reply to a lookup of products by market item id and resumes the waiting coroutine
 * with a Result2. It runs the same ordered checks as ProductCallback: a reported exception, a null
 * response, then an unsuccessful response. Each of these resumes with a failure and returns, so
 * the continuation is resumed once.
 */
package com.pridalio.android.gamebase.toastiap

import app.iap.GetProductsWithMarketItemIdRequest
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

internal class ProductsByMarketItemIdCallback(
    private val marketItemId: String,
    private val continuation: Continuation<Result2<GamebaseException, List<GamebaseToastIap.GamebaseProduct>?>>,
    private val marketItemIdRequest: GetProductsWithMarketItemIdRequest,
) : ResponseCallback {

    override fun onResponse(
        request: Request,
        response: ApiResponse?,
        exception: GamebaseException?,
    ) {
        Logger.v("GamebaseToastIap", "getProductsWithMarketItemIdRequest($marketItemId) : $response")

        if (ErrorChecker.isError(exception)) {
            continuation.resume(Result2.failure(exception))
            return
        }

        // A missing response with no error becomes a webSocketResponseError failure.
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
                        marketItemIdRequest.getApiId()
                    )
                )
            )
            return
        }

        // Only the products list is returned and invalidProducts is ignored; a parse that returns
        // null gives success with null rather than an empty list.
        val productListResponse =
            GamebaseToastIap.GamebaseProductListResponse.from(response.toString())

        continuation.resume(Result2.success(productListResponse?.products))
    }
}
