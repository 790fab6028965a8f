/*
 * Defers reporting a failed product lookup as a no-argument function. When run, it pulls the
 * failure value out of result and gives it to the callback with a null receipt.
 */
package com.pridalio.android.gamebase.toastiap

import app.util2.Result2

import com.pridalio.android.gamebase.GamebaseDataCallback
import com.pridalio.android.gamebase.base.GamebaseException
import com.pridalio.android.gamebase.base.purchase.PurchasableReceipt

/**
 * Reports the failure value of [result] to the callback without a receipt.
 */
internal class RequestPurchaseResultErrorNotifier(
    private val callback: GamebaseDataCallback<PurchasableReceipt>,
    private val result: Result2<GamebaseException, GamebaseToastIap.GamebaseProduct>
) : () -> Unit {
    override fun invoke() {
        notifyCallbackWithResultError()
    }

    fun notifyCallbackWithResultError() {
        // Precondition: result must be a Result2.Failure, because a success value makes this cast
        // throw ClassCastException instead of notifying the callback.
        callback.onCallback(null, (result as Result2.Failure).value as GamebaseException)
    }
}
