/*
 * Base for IAP backend calls. It builds an ApiRequest for the "iap-backend" service from the
 * system info and access token current at construction, and adds storeCode when that is known.
 * Subclass init blocks run after this one.
 */
package app.iap

import protocol.ApiRequest
import com.pridalio.android.gamebase.Gamebase
import com.pridalio.android.gamebase.GamebaseSystemInfo
import com.pridalio.android.gamebase.reportEvent

open class IapBackendRequest(apiId: String) : ApiRequest(
    "iap-backend",
    apiId,
    GamebaseSystemInfo.getInstance().serverApiVersion,
    GamebaseSystemInfo.getInstance().appId,
    Gamebase.getAccessToken(),
    5
) {
    companion object {}

    init {
        if (GamebaseSystemInfo.getInstance().storeCode != null) {
            this.putParam("storeCode", GamebaseSystemInfo.getInstance().storeCode!!)
        } else {
            // Without a store code, the request is still built, just without that parameter.
            reportEvent("PurchaseRequest.init", "storeCode is null", null)
        }
    }
}
