/*
 * Turns the callback-based requestPurchase into a suspending call that returns the receipt and the
 * exception as a pair.
 */
package com.pridalio.android.gamebase.toastiap

import android.app.Activity
import com.pridalio.android.gamebase.base.GamebaseException
import com.pridalio.android.gamebase.base.purchase.GamebaseToastPurchasable
import com.pridalio.android.gamebase.base.purchase.PurchasableReceipt
import org.json.JSONObject
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

internal suspend fun GamebaseToastPurchasable.suspendPurchase(
    activity: Activity,
    storeCode: String,
    marketItemId: String,
    gamebaseProductId: String,
    gamebasePayload: JSONObject?,
    developerPayload: String?
): Pair<PurchasableReceipt?, GamebaseException?> {
    // The coroutine stays suspended until the callback runs. suspendCoroutine is not cancellable,
    // so cancelling the caller does not end the wait early. The callback must run only once,
    // because a second resume throws IllegalStateException.
    return suspendCoroutine { continuation ->
        requestPurchase(
            activity,
            storeCode,
            marketItemId,
            gamebaseProductId,
            gamebasePayload,
            developerPayload,
            { receipt, exception -> continuation.resume(Pair(receipt, exception)) }
        )
    }
}
