/*
 * Request for getProductWithGamebaseProductId that adds the given id after the base storeCode
 * parameter.
 */
package app.iap

class GetProductWithGamebaseProductIdRequest(
    val gamebaseProductId: String
) : IapBackendRequest("getProductWithGamebaseProductId") {

    init {
        putParam("gamebaseProductId", gamebaseProductId)
    }

    companion object
}
