/*
 * Bridges a two-argument purchase callback to a suspended coroutine: the instance is passed as the
 * callback, and invoke hands the receipt and exception, either possibly null, to the continuation
 * as one pair.
 */
package com.pridalio.android.gamebase.toastiap

import com.pridalio.android.gamebase.base.GamebaseException
import com.pridalio.android.gamebase.base.purchase.PurchasableReceipt

import kotlin.coroutines.Continuation
import kotlin.coroutines.resume

/**
 * Resumes the coroutine when the purchase callback fires.
 */
internal class PurchaseRetryResumer(
    private val continuation: Continuation<Pair<PurchasableReceipt?, GamebaseException?>>
) : (PurchasableReceipt?, GamebaseException?) -> Unit {
    override fun invoke(purchaseData: PurchasableReceipt?, exception: GamebaseException?) {
        resumeWithPurchaseResult(purchaseData, exception)
    }

    fun resumeWithPurchaseResult(purchaseData: PurchasableReceipt?, exception: GamebaseException?) {
        // A continuation may be resumed only once, so this instance must be invoked at most once.
        continuation.resume(Pair(purchaseData, exception))
    }
}
