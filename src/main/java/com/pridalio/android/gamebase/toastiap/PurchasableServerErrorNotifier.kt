/*
 * Defers delivery of the stored gbServerException to a callback, with null data, through a
 * function run with no arguments.
 */
package com.pridalio.android.gamebase.toastiap

import com.pridalio.android.gamebase.GamebaseDataCallback
import com.pridalio.android.gamebase.base.GamebaseException
import com.pridalio.android.gamebase.base.purchase.PurchasableItem

internal class PurchasableServerErrorNotifier(
    private val callback: GamebaseDataCallback<List<PurchasableItem>>,
    private val gbServerException: GamebaseException?,
) : () -> Unit {
    fun notifyCallback() {
        // Data is null even when gbServerException is also null.
        callback.onCallback(null, gbServerException)
    }

    override fun invoke() {
        notifyCallback()
    }
}
