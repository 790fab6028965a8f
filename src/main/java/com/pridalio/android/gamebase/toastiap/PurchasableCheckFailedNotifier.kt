/*
 * Delivers the failure of a purchasable-item check to a callback later, through a no-argument
 * function that passes null data and the stored exception.
 */
package com.pridalio.android.gamebase.toastiap

import com.pridalio.android.gamebase.GamebaseDataCallback
import com.pridalio.android.gamebase.base.GamebaseException
import com.pridalio.android.gamebase.base.purchase.PurchasableItem

internal class PurchasableCheckFailedNotifier(
    private val callback: GamebaseDataCallback<List<PurchasableItem>>,
    private val checkException: GamebaseException?,
) : () -> Unit {
    fun notifyCallback() {
        // If checkException is null, the callback receives null for both arguments.
        callback.onCallback(null, checkException)
    }

    override fun invoke() {
        notifyCallback()
    }
}
