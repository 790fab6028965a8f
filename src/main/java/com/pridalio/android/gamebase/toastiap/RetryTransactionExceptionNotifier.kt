/*
 * Defers a retry transaction failure report as a no-argument function. When run, it makes one
 * callback call with a null result and the exception captured at construction.
 */
package com.pridalio.android.gamebase.toastiap

import com.pridalio.android.gamebase.GamebaseDataCallback
import com.pridalio.android.gamebase.base.GamebaseException
import com.pridalio.android.gamebase.base.purchase.PurchasableRetryTransactionResult

/**
 * Reports the exception to the callback without a retry result.
 */
internal class RetryTransactionExceptionNotifier(
    private val callback: GamebaseDataCallback<PurchasableRetryTransactionResult>,
    private val exception: GamebaseException?
) : () -> Unit {
    override fun invoke() {
        notifyCallbackWithException()
    }

    fun notifyCallbackWithException() {
        // exception may itself be null, and then the callback receives neither a result nor an
        // error.
        callback.onCallback(null, exception)
    }
}
