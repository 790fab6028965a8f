/*
 * Handles the reply to a product-list request and resumes the waiting coroutine with a Pair of
 * products and error. An exception, a null response or an unsuccessful response each resume with a
 * null list and the matching error and then return. Otherwise the parsed lists are combined
 * according to the request type.
 */
package com.pridalio.android.gamebase.toastiap

import app.iap.GetGamebaseProductsRequest
import com.pridalio.android.gamebase.base.GamebaseException
import com.pridalio.android.gamebase.base.log.Logger
import protocol.ApiResponse
import protocol.ResponseCallback
import protocol.Request
import errors.ResponseErrorFactory
import util.ErrorChecker
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume

internal class ProductListCallback(
    private val requestType: GamebaseToastIap.RequestItemType,
    private val continuation: Continuation<Pair<List<GamebaseToastIap.GamebaseProduct>?, GamebaseException?>>,
    private val getProductsRequest: GetGamebaseProductsRequest,
) : ResponseCallback {

    override fun onResponse(
        request: Request,
        response: ApiResponse?,
        exception: GamebaseException?,
    ) {
        Logger.v("GamebaseToastIap", "getGamebaseProducts($requestType) : $response")

        // Checked before the response, so a reported failure takes priority over any data.
        if (ErrorChecker.isError(exception)) {
            continuation.resume(null to exception)
            return
        }

        // No response and no error yields webSocketResponseError alongside a null list.
        if (response == null) {
            continuation.resume(null to webSocketResponseError)
            return
        }

        if (!response.isSuccessful) {
            continuation.resume(
                null to ResponseErrorFactory.create(
                    response,
                    GamebaseToastIap::class.java.name,
                    getProductsRequest.getApiId(),
                )
            )
            return
        }

        val productListResponse =
            GamebaseToastIap.GamebaseProductListResponse.from(response.toString())

        // ALL also returns the products the server reported as invalid
        val data = when (requestType) {
            GamebaseToastIap.RequestItemType.ONLY_VALID ->
                productListResponse?.products.orEmpty()

            GamebaseToastIap.RequestItemType.ALL ->
                (productListResponse?.products.orEmpty() +
                        productListResponse?.invalidProducts.orEmpty())
        }

        // The incoming exception is passed on here; ErrorChecker judged it not to be an error, and
        // it may be null.
        continuation.resume(data to exception)
    }
}
