/*
 * Defers a retry transaction report that carries no entries as a no-argument function. When run,
 * it builds a fresh result and delivers it to the callback once with no error.
 */
package com.pridalio.android.gamebase.toastiap

import com.pridalio.android.gamebase.GamebaseDataCallback
import com.pridalio.android.gamebase.base.purchase.PurchasableRetryTransactionResult

/**
 * Reports a result with an empty successList/failList to the callback.
 */
internal class RetryTransactionEmptyResultNotifier(
    private val callback: GamebaseDataCallback<PurchasableRetryTransactionResult>
) : () -> Unit {
    override fun invoke() {
        notifyCallbackWithEmptyResult()
    }

    fun notifyCallbackWithEmptyResult() {
        // Both lists are set explicitly so the callback receives empty lists and not whatever the
        // constructor defaults to. The null error signals that nothing failed.
        val result = PurchasableRetryTransactionResult()
        result.successList = emptyList()
        result.failList = emptyList()
        callback.onCallback(result, null)
    }
}
