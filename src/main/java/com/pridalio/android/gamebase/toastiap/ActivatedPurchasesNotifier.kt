/*
 * Holds a receipt list, an error and a callback, and hands both values on unchanged when it is run
 * later as a no-argument function.
 */
package com.pridalio.android.gamebase.toastiap

import com.pridalio.android.gamebase.GamebaseDataCallback
import com.pridalio.android.gamebase.base.GamebaseException
import com.pridalio.android.gamebase.base.purchase.PurchasableReceipt

internal class ActivatedPurchasesNotifier(
    private val callback: GamebaseDataCallback<List<PurchasableReceipt>>,
    private val data: List<PurchasableReceipt>?,
    private val exception: GamebaseException?,
) : () -> Unit {
    fun notifyCallback() {
        // Passes data and exception through as given, so either one or both may reach the callback
        // as null.
        callback.onCallback(data, exception)
    }

    override fun invoke() {
        notifyCallback()
    }
}
