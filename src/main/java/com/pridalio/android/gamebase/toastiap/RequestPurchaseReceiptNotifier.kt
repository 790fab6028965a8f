/*
 * Captures a callback, a receipt and an exception at construction as a no-argument function. When
 * run, it passes both values on unchanged in a single callback call.
 */
package com.pridalio.android.gamebase.toastiap

import com.pridalio.android.gamebase.GamebaseDataCallback
import com.pridalio.android.gamebase.base.GamebaseException
import com.pridalio.android.gamebase.base.purchase.PurchasableReceipt

/**
 * Reports the purchase receipt and exception to the callback.
 */
internal class RequestPurchaseReceiptNotifier(
    private val callback: GamebaseDataCallback<PurchasableReceipt>,
    private val data: PurchasableReceipt?,
    private val exception: GamebaseException?
) : () -> Unit {
    override fun invoke() {
        notifyCallbackWithReceipt()
    }

    fun notifyCallbackWithReceipt() {
        // Neither value is checked, so a null receipt with a null exception reaches the callback
        // as is.
        callback.onCallback(data, exception)
    }
}
