// Stand-in for the store behind in-app purchase (the store's adapter, the maker's purchase SDK and
// the store app), which is not rebuilt here; written from the calls of GamebaseToastIap. Nobody
// pays here: the store sells the items a test gives it, and a purchase fails with the store's
// error unless a test's own call set that item up as bought.
package com.pridalio.android.gamebase.purchase.toastiap

import android.app.Activity
import com.pridalio.android.gamebase.GamebaseDataCallback
import com.pridalio.android.gamebase.base.GamebaseError
import com.pridalio.android.gamebase.base.GamebaseException
import com.pridalio.android.gamebase.base.ValueObject
import com.pridalio.android.gamebase.base.purchase.GamebaseToastIapConfiguration
import com.pridalio.android.gamebase.base.purchase.GamebaseToastPurchasable
import com.pridalio.android.gamebase.base.purchase.PurchasableConfiguration
import com.pridalio.android.gamebase.base.purchase.PurchasableItem
import com.pridalio.android.gamebase.base.purchase.PurchasableReceipt
import com.pridalio.android.gamebase.base.purchase.PurchasableSubscriptionStatus
import java.util.Collections
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList
import org.json.JSONObject

/**
 * The store: answers the items it sells, makes a purchase of an item set up as bought (one
 * purchase for each setting up) and keeps its receipt, and answers the receipts it keeps: those
 * of subscriptions ([SUBSCRIPTION]) and those of consumables, none of which is consumed here.
 */
class PurchaseAdapter : GamebaseToastPurchasable {
    private var configuration: GamebaseToastIapConfiguration? = null

    override fun init(configuration: GamebaseToastIapConfiguration): GamebaseException? {
        if (configuration.appKey.isBlank()) return error(4001, "The app key is blank.")
        this.configuration = configuration
        return null
    }

    override fun requestProductDetails(activity: Activity, storeCode: String, callback: GamebaseDataCallback<List<PurchasableItem>>) =
        answer({ list, error -> callback.onCallback(list, error) }) { items.toList() }

    override fun requestPurchase(
        activity: Activity,
        storeCode: String,
        itemSeq: Long,
        gamebasePayload: JSONObject?,
        callback: (PurchasableReceipt?, GamebaseException?) -> Unit
    ) = purchase(items.firstOrNull { it.itemSeq == itemSeq }, null, gamebasePayload, callback)

    override fun requestPurchase(
        activity: Activity,
        storeCode: String,
        marketItemId: String,
        gamebaseProductId: String,
        gamebasePayload: JSONObject?,
        developerPayload: String?,
        callback: (PurchasableReceipt?, GamebaseException?) -> Unit
    ) = purchase(items.firstOrNull { it.marketItemId == marketItemId }, gamebaseProductId, gamebasePayload, callback)

    override fun requestActivatedPurchases(
        activity: Activity,
        storeCode: String,
        configuration: PurchasableConfiguration,
        callback: (List<PurchasableReceipt>?, GamebaseException?) -> Unit
    ) = answer(callback) { kept(SUBSCRIPTION) }

    override fun requestConsumablePurchases(
        activity: Activity?,
        storeCode: String,
        configuration: PurchasableConfiguration,
        callback: (List<PurchasableReceipt>?, GamebaseException?) -> Unit
    ) = answer(callback) { kept(CONSUMABLE) }

    override fun requestSubscriptionsStatus(
        activity: Activity,
        storeCode: String,
        configuration: PurchasableConfiguration,
        callback: (List<PurchasableSubscriptionStatus>?, GamebaseException?) -> Unit
    ) = answer(callback) { kept(SUBSCRIPTION).map { PurchasableSubscriptionStatus(it.marketItemId, it.gamebaseProductId) } }

    private fun purchase(
        item: PurchasableItem?,
        gamebaseProductId: String?,
        gamebasePayload: JSONObject?,
        callback: (PurchasableReceipt?, GamebaseException?) -> Unit
    ) {
        val error = when {
            configuration == null -> notInitialized()
            item == null || !item.isActive -> error(4006, "The store sells no such item.")
            !bought.remove(item.marketItemId) -> error(4999, "The item '${item.marketItemId}' was not paid for.")
            else -> null
        }
        if (error != null) return callback(null, error)
        val receipt = PurchasableReceipt(
            "payment-" + UUID.randomUUID(), item!!.price, item.productType, System.currentTimeMillis(), item.marketItemId, gamebaseProductId
        ).apply { userId = gamebasePayload?.optString("userId") }
        receipts.add(receipt)
        callback(copy(receipt), null)
    }

    private fun <T> answer(callback: (List<T>?, GamebaseException?) -> Unit, list: () -> List<T>) =
        if (configuration == null) callback(null, notInitialized()) else callback(list(), null)

    // Copies of the kept receipts of that type, as a store answers new objects each time.
    private fun kept(purchaseType: String) = receipts.filter { it.purchaseType == purchaseType }.map { copy(it) }

    private fun copy(receipt: PurchasableReceipt) = ValueObject.fromJson(receipt.toJsonString(), PurchasableReceipt::class.java)

    private fun notInitialized() = error(4001, "The store is not initialized.")

    private fun error(code: Int, message: String) = GamebaseError.newErrorWithAppendMessage(DOMAIN, code, message)

    companion object {
        private const val DOMAIN = "com.pridalio.android.gamebase.purchase.toastiap.PurchaseAdapter"
        const val CONSUMABLE = "CONSUMABLE"
        const val SUBSCRIPTION = "AUTO_RENEWABLE"

        private val items = CopyOnWriteArrayList<PurchasableItem>()
        private val bought = Collections.synchronizedList(mutableListOf<String?>())
        private val receipts = CopyOnWriteArrayList<PurchasableReceipt>()

        /** Sells [item] in the store. */
        @JvmStatic
        fun sell(item: PurchasableItem) {
            items.add(item)
        }

        /** Sets one purchase of the item up as paid for; only a test's own call does this. */
        @JvmStatic
        fun setBought(marketItemId: String) {
            bought.add(marketItemId)
        }

        /** Forgets the items, the purchases set up and the receipts. */
        @JvmStatic
        fun clear() {
            items.clear()
            bought.clear()
            receipts.clear()
        }
    }
}
