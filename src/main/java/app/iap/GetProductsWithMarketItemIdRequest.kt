/*
 * Request for getProductsWithMarketItemId that sends marketItemId as a parameter.
 */
package app.iap

class GetProductsWithMarketItemIdRequest(marketItemId: String) : IapBackendRequest("getProductsWithMarketItemId") {

    init {
        putParam("marketItemId", marketItemId)
    }

    companion object
}
