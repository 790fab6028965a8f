package com.pridalio.android.gamebase.base.purchase

import android.app.Activity
import com.pridalio.android.gamebase.GamebaseDataCallback
import com.pridalio.android.gamebase.base.GamebaseException
import org.json.JSONObject

/**
 * What GamebaseToastIap asks of the store's adapter ([PurchaseProvider] finds it). Each call
 * answers its callback exactly once.
 */
interface GamebaseToastPurchasable {
    fun init(configuration: GamebaseToastIapConfiguration): GamebaseException?

    /** The items the store sells. */
    fun requestProductDetails(activity: Activity, storeCode: String, callback: GamebaseDataCallback<List<PurchasableItem>>)

    /** Buys the item of [itemSeq]; [gamebasePayload] tells the user and the device. */
    fun requestPurchase(
        activity: Activity,
        storeCode: String,
        itemSeq: Long,
        gamebasePayload: JSONObject?,
        callback: (PurchasableReceipt?, GamebaseException?) -> Unit
    )

    /** Buys the store's [marketItemId] as the game's [gamebaseProductId], with the game's [developerPayload]. */
    fun requestPurchase(
        activity: Activity,
        storeCode: String,
        marketItemId: String,
        gamebaseProductId: String,
        gamebasePayload: JSONObject?,
        developerPayload: String?,
        callback: (PurchasableReceipt?, GamebaseException?) -> Unit
    )

    /** The receipts of the subscriptions in force. */
    fun requestActivatedPurchases(
        activity: Activity,
        storeCode: String,
        configuration: PurchasableConfiguration,
        callback: (List<PurchasableReceipt>?, GamebaseException?) -> Unit
    )

    /** The receipts of the items bought and not consumed. */
    fun requestConsumablePurchases(
        activity: Activity?,
        storeCode: String,
        configuration: PurchasableConfiguration,
        callback: (List<PurchasableReceipt>?, GamebaseException?) -> Unit
    )

    fun requestSubscriptionsStatus(
        activity: Activity,
        storeCode: String,
        configuration: PurchasableConfiguration,
        callback: (List<PurchasableSubscriptionStatus>?, GamebaseException?) -> Unit
    )
}
