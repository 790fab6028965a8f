/*
 * Handles a purchase broadcast by asking the purchasable interface for consumable purchases and
 * passing the results to OnReceivedBroadcastInternal. It asks only when there is a cached activity
 * or the current store code is one of the listed stores, which it reads by reflection. Otherwise
 * it sends a report event and makes no query.
 */
package com.pridalio.android.gamebase.toastiap

import app.util2.ResourceResolver
import com.pridalio.android.gamebase.GamebaseCoreProvider
import com.pridalio.android.gamebase.base.GamebaseError
import com.pridalio.android.gamebase.base.GamebaseException
import com.pridalio.android.gamebase.base.purchase.GamebaseToastPurchasable
import com.pridalio.android.gamebase.base.purchase.PurchasableConfiguration
import com.pridalio.android.gamebase.reportEvent

internal val webSocketResponseError: GamebaseException = GamebaseError.newErrorWithAppendMessage(
    "com.pridalio.android.gamebase.toastiap.GamebaseToastIap",
    4999,
    "webSocket response is null"
)

/**
 * Runs the query straight away, on the calling thread.
 */
fun GamebaseToastIap.onReceivedBroadcast(toastIapInterface: GamebaseToastPurchasable) {
    queryConsumablePurchases(toastIapInterface)
}

private fun GamebaseToastIap.queryConsumablePurchases(
    toastIapInterface: GamebaseToastPurchasable,
) {
    // Stores listed here may query purchases without a cached activity.
    val nonNullStoreCodes: List<String> =
        listOf("GOOGLE_PLAY_STORE")
            .mapNotNull {
                // Reads the static field with this name from the store code class, so the list
                // holds that class's store code values. Names for which the resolver returns null
                // are dropped.
                ResourceResolver.getStaticFieldValue(
                    "com.nhncloud.android.iap.IapStoreCode",
                    it,
                    true
                )
            }
    // Read once, so the check, the request and the report all use the same store code.
    val currentStoreCode = storeCode
    val cachedActivity = GamebaseCoreProvider.getInstance().activity
    // For a listed store the request is made even when cachedActivity is null.
    if (nonNullStoreCodes.contains(currentStoreCode) || cachedActivity != null) {
        toastIapInterface.requestConsumablePurchases(
            cachedActivity,
            currentStoreCode,
            PurchasableConfiguration.newBuilder().build(),
            OnReceivedBroadcastInternal
        )
    } else {
        // No callback is invoked on this path, so no purchaseUpdated event follows.
        reportEvent(
            "GamebaseToastIap.onReceivedBroadcast",
            "'lastCachedActivity' is null in NonNull store('${storeCode}')",
            null
        )
    }
}
