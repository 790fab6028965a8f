/*
 * Resolves ids for a batch of receipts by running fillFilledId concurrently, one child coroutine
 * per receipt, and collecting each receipt's receipt-or-error pair.
 */
package com.pridalio.android.gamebase.toastiap

import com.pridalio.android.gamebase.GamebaseWebSocket
import com.pridalio.android.gamebase.base.GamebaseException
import purchase.PurchasableReceiptBase
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope

internal suspend fun GamebaseToastIap.fillAllIds(
    receipts: List<PurchasableReceiptBase>,
    storeCode: String,
    webSocket: GamebaseWebSocket,
): List<Pair<PurchasableReceiptBase?, GamebaseException?>> {
    // The result keeps the input order, and an empty list gives an empty list; if any child
    // throws, coroutineScope cancels the others and rethrows.
    return coroutineScope {
        receipts.map { item ->
            async { fillFilledId(item, storeCode, webSocket) }
        }.awaitAll()
    }
}
