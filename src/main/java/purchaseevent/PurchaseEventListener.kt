package purchaseevent

import analyticsevent.AnalyticsListener
import com.pridalio.android.gamebase.base.GamebaseException
import com.pridalio.android.gamebase.base.purchase.PurchasableReceipt
import org.json.JSONObject
import purchase.PurchasableReceiptBase

/**
 * Hears the events of in-app purchase; the listeners below each hear one of them.
 */
interface PurchaseEventListener

/** Hears a purchase request and its result. */
interface PurchaseRequestListener : PurchaseEventListener, AnalyticsListener {
    fun onRequestPurchase(
        iapAppKey: String,
        storeCode: String,
        itemSeq: Long?,
        gamebaseProductId: String?,
        payload: String?,
        receipt: PurchasableReceipt?,
        userLevel: Int?,
        gamebaseException: GamebaseException?
    )
}

/** Hears the result of asking for the items that can be bought. */
interface ItemListPurchasableListener : PurchaseEventListener {
    fun onItemListPurchasable(iapAppKey: String, purchaseInitSettings: JSONObject?, gbException: GamebaseException?)
}

/** Hears the result of asking for the items bought and not consumed. */
interface ItemListOfNotConsumedListener : PurchaseEventListener {
    fun onItemListOfNotConsumed(
        iapAppKey: String,
        receipt: PurchasableReceiptBase?,
        receiptList: List<PurchasableReceipt>?,
        gamebaseException: GamebaseException?
    )
}
