/*
 * Bridges a two-argument subscription status callback to a suspended coroutine. The instance is
 * passed as the callback, and invoke delegates to resumeWithStatusResult, which packs the list and
 * exception into one pair.
 */
package com.pridalio.android.gamebase.toastiap

import com.pridalio.android.gamebase.base.GamebaseException
import com.pridalio.android.gamebase.base.purchase.PurchasableSubscriptionStatus

import kotlin.coroutines.Continuation
import kotlin.coroutines.resume

/**
 * Resumes the coroutine when the subscription status check callback fires.
 */
internal class SubscriptionsStatusResumer(
    private val continuation: Continuation<Pair<List<PurchasableSubscriptionStatus>?, GamebaseException?>>
) : (List<PurchasableSubscriptionStatus>?, GamebaseException?) -> Unit {
    override fun invoke(
        data: List<PurchasableSubscriptionStatus>?,
        exception: GamebaseException?
    ) {
        resumeWithStatusResult(data, exception)
    }

    fun resumeWithStatusResult(
        data: List<PurchasableSubscriptionStatus>?,
        exception: GamebaseException?
    ) {
        // Nothing is filtered or defaulted, so a null list stays null. A continuation may be
        // resumed only once, so a second callback call on the same instance would fail.
        continuation.resume(Pair(data, exception))
    }
}
