package com.pridalio.android.gamebase.toastiap

import android.app.Activity

import com.pridalio.android.gamebase.base.GamebaseException
import com.pridalio.android.gamebase.base.purchase.GamebaseToastPurchasable
import com.pridalio.android.gamebase.base.purchase.PurchasableItem

/**
 * Requests the product details through [iap], using its store code.
 *
 * @param iap The GamebaseToastIap instance.
 * @param purchasable The GamebaseToastPurchasable instance.
 * @param activity The Activity used for the request.
 * @param requestItemType The product detail retrieval option.
 * @return A pair containing the list of PurchasableItems and any nullable exception.
 */
suspend fun requestProductDetailsForIapSdk(
    iap: GamebaseToastIap,
    purchasable: GamebaseToastPurchasable,
    activity: Activity,
    requestItemType: GamebaseToastIap.RequestItemType
): Pair<List<PurchasableItem>?, GamebaseException?> {
    // The store code always comes from iap itself, so the lookup uses the store that iap holds.
    // Callers cannot request details for a different store here.
    return iap.suspendIAPRequestProductDetails(
        toastPurchasable = purchasable,
        activity = activity,
        storeCode = iap.storeCode,
        requestItemType = requestItemType
    )
}
