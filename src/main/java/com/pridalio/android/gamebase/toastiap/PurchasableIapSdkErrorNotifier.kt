/*
 * Defers reporting an error from the in-app purchase SDK: running this as a () -> Unit gives the
 * callback null data and the stored exception.
 */
package com.pridalio.android.gamebase.toastiap

import com.pridalio.android.gamebase.GamebaseDataCallback
import com.pridalio.android.gamebase.base.GamebaseException
import com.pridalio.android.gamebase.base.purchase.PurchasableItem

internal class PurchasableIapSdkErrorNotifier(
    private val callback: GamebaseDataCallback<List<PurchasableItem>>,
    private val iapSdkException: GamebaseException?,
) : () -> Unit {
    fun notifyCallback() {
        // A null iapSdkException means the callback gets null for both values.
        callback.onCallback(null, iapSdkException)
    }

    override fun invoke() {
        notifyCallback()
    }
}
