package listener

import com.pridalio.android.gamebase.base.GamebaseException
import com.pridalio.android.gamebase.base.purchase.PurchasableReceipt
import purchaseevent.PurchaseEventListener

/** Hears each purchase the store finished: its receipt, or the error. */
interface ToastIapPurchaseListener : PurchaseEventListener {
    fun onPurchase(
        iapAppKey: String,
        storeCode: String,
        itemSeq: Long?,
        gamebaseProductId: String?,
        extraPurchaseInfo: String?,
        purchasableReceipt: PurchasableReceipt?,
        exception: GamebaseException?,
    )
}

/** Hears each receipt of a purchase that the store completed. */
interface ToastIapReceiptListener : PurchaseEventListener {
    fun onReceipt(storeCode: String, purchasableReceipt: PurchasableReceipt)
}
