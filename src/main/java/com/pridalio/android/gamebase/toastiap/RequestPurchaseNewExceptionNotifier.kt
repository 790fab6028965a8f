/*
 * Wraps a pending failure report as a no-argument function that code can run later. Running it
 * makes one callback call with a null receipt and the captured exception.
 */
package com.pridalio.android.gamebase.toastiap

import com.pridalio.android.gamebase.GamebaseDataCallback
import com.pridalio.android.gamebase.base.GamebaseException
import com.pridalio.android.gamebase.base.purchase.PurchasableReceipt

/**
 * Reports the new exception to the callback without a receipt.
 */
internal class RequestPurchaseNewExceptionNotifier(
    private val callback: GamebaseDataCallback<PurchasableReceipt>,
    private val newException: GamebaseException?
) : () -> Unit {
    override fun invoke() {
        notifyCallbackWithException()
    }

    fun notifyCallbackWithException() {
        // newException may itself be null, and then the callback receives neither data nor error.
        callback.onCallback(null, newException)
    }
}
