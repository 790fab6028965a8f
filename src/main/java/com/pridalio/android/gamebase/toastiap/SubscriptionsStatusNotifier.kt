/*
 * Defers delivery of a subscription status lookup outcome as a no-argument function. When run, it
 * calls the callback once with the captured list and exception.
 */
package com.pridalio.android.gamebase.toastiap

import com.pridalio.android.gamebase.GamebaseDataCallback
import com.pridalio.android.gamebase.base.GamebaseException
import com.pridalio.android.gamebase.base.purchase.PurchasableSubscriptionStatus

/**
 * Reports the nullable subscription status list and optional exception to the provided callback.
 */
internal class SubscriptionsStatusNotifier(
    private val callback: GamebaseDataCallback<List<PurchasableSubscriptionStatus>>,
    private val data: List<PurchasableSubscriptionStatus>?,
    private val exception: GamebaseException?
) : () -> Unit {
    override fun invoke() {
        notifyCallbackWithStatusList()
    }

    fun notifyCallbackWithStatusList() {
        // Both are forwarded unchanged, so a null list, an empty list and a list paired with an
        // error all reach the callback exactly as given.
        callback.onCallback(data, exception)
    }
}
