/*
 * Captures a callback, a receipt and an exception as a no-argument function. When run, it forwards
 * both values unchanged in a single callback call.
 */
package com.pridalio.android.gamebase.toastiap

import com.pridalio.android.gamebase.GamebaseDataCallback
import com.pridalio.android.gamebase.base.GamebaseException
import com.pridalio.android.gamebase.base.purchase.PurchasableReceipt

/**
 * Reports the purchase receipt and exception to the callback.
 */
internal class RequestPurchaseSuccessNotifier(
    private val callback: GamebaseDataCallback<PurchasableReceipt>,
    private val receipt: PurchasableReceipt?,
    private val exception: GamebaseException?
) : () -> Unit {
    override fun invoke() {
        notifyCallbackWithReceipt()
    }

    fun notifyCallbackWithReceipt() {
        // Neither value is checked, so a receipt may arrive together with a non-null exception, or
        // both may be null.
        callback.onCallback(receipt, exception)
    }
}
