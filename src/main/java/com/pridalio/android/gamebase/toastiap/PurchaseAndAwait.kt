package com.pridalio.android.gamebase.toastiap

import android.app.Activity

import com.pridalio.android.gamebase.base.GamebaseException
import com.pridalio.android.gamebase.base.purchase.GamebaseToastPurchasable
import com.pridalio.android.gamebase.base.purchase.PurchasableReceipt

import org.json.JSONObject

import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

/**
 * Initiates a purchase and suspends until the completion callback fires.
 *
 * Wraps the callback-based [GamebaseToastPurchasable.purchase] method in a suspend function
 * using [suspendCoroutine]. The continuation resumes in the callback.
 */
suspend fun purchaseAndAwait(
    purchasable: GamebaseToastPurchasable,
    activity: Activity,
    storeCode: String,
    itemSeq: Long,
    gamebasePayload: JSONObject?
): Pair<PurchasableReceipt?, GamebaseException?> {
    // Resuming a continuation twice makes suspendCoroutine throw, so purchase must call its
    // callback once. If the callback never fires, the caller stays suspended.
    return suspendCoroutine { continuation ->
        purchasable.requestPurchase(activity, storeCode, itemSeq, gamebasePayload) { purchaseData, exception ->
            continuation.resume(Pair(purchaseData, exception))
        }
    }
}
