/*
 * Request for the getGamebaseProducts API that sends only the base parameters.
 */
package app.iap

class GetGamebaseProductsRequest : IapBackendRequest("getGamebaseProducts") {
    companion object
}
