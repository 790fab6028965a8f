/*
 * Defers a successful purchasable-item result: when run as a () -> Unit, it hands the stored list
 * to the callback with no error.
 */
package com.pridalio.android.gamebase.toastiap

import com.pridalio.android.gamebase.GamebaseDataCallback
import com.pridalio.android.gamebase.base.purchase.PurchasableItem

internal class PurchasableResultNotifier(
    private val callback: GamebaseDataCallback<List<PurchasableItem>>,
    private val resultProducts: List<PurchasableItem>?,
) : () -> Unit {
    fun notifyCallback() {
        // A null resultProducts still arrives with a null error.
        callback.onCallback(resultProducts, null)
    }

    override fun invoke() {
        notifyCallback()
    }
}
