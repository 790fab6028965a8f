/*
 * Wraps a pending failure report as a no-argument function that code can run later. Running it
 * makes one callback call with a null receipt and the exception captured at construction.
 */
package com.pridalio.android.gamebase.toastiap

import com.pridalio.android.gamebase.GamebaseDataCallback
import com.pridalio.android.gamebase.base.GamebaseException
import com.pridalio.android.gamebase.base.purchase.PurchasableReceipt

/**
 * Reports the check exception to the callback without a receipt.
 */
internal class RequestPurchaseCheckExceptionNotifier(
    private val callback: GamebaseDataCallback<PurchasableReceipt>,
    private val checkException: GamebaseException?
) : () -> Unit {
    override fun invoke() {
        notifyCallbackWithException()
    }

    fun notifyCallbackWithException() {
        // checkException may itself be null, and then the callback receives neither data nor
        // error.
        callback.onCallback(null, checkException)
    }
}
