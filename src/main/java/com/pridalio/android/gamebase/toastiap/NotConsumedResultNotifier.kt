/*
 * Resumes a waiting coroutine when a receipts-and-error callback fires, packing the two arguments
 * into one Pair so the suspended code gets both as a single return value.
 */
package com.pridalio.android.gamebase.toastiap

import com.pridalio.android.gamebase.base.GamebaseException
import com.pridalio.android.gamebase.base.purchase.PurchasableReceipt
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume

internal class NotConsumedResultNotifier(
    private val continuation: Continuation<Pair<List<PurchasableReceipt>?, GamebaseException?>>,
) : (List<PurchasableReceipt>?, GamebaseException?) -> Unit {
    fun notifyResult(
        receipts: List<PurchasableReceipt>?,
        exception: GamebaseException?,
    ) {
        // Must run only once per continuation, since resuming the same one again is not allowed.
        continuation.resume(receipts to exception)
    }

    override fun invoke(
        receipts: List<PurchasableReceipt>?,
        exception: GamebaseException?,
    ) {
        notifyResult(receipts, exception)
    }
}
