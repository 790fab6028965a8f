/*
 * Adds a product id to a receipt by looking up its market item id through the web socket, and
 * fills in the current user id if the receipt has none.
 */
package com.pridalio.android.gamebase.toastiap

import com.pridalio.android.gamebase.Gamebase
import com.pridalio.android.gamebase.GamebaseWebSocket
import com.pridalio.android.gamebase.base.GamebaseException
import purchase.PurchasableReceiptBase
import com.pridalio.android.gamebase.reportEvent
import app.util2.Result2

/** Fills in the Gamebase product id (and a missing user id) of a receipt from the server's product data. */
internal suspend fun GamebaseToastIap.fillFilledId(
    item: PurchasableReceiptBase,
    storeCode: String,
    webSocket: GamebaseWebSocket,
): Pair<PurchasableReceiptBase?, GamebaseException?> {
    // Receipts that fail this check are passed through unchanged, and no lookup is made.
    if (!isAmazonMissingId(storeCode, item.gamebaseProductId)) {
        return Pair(item, null)
    }
    // This is the same object as item, not a copy, so the caller's receipt gets the user id and
    // product id written into it.
    val filledItem = item
    // An existing user id is kept, and nothing is set when Gamebase has no user id.
    Gamebase.getUserID()?.let { userID ->
        if (filledItem.userId.isNullOrEmpty()) {
            filledItem.userId = userID
        }
    }
    // A null market item id is sent as an empty string.
    val response = fetchMapping(webSocket, filledItem.marketItemId.orEmpty())
    when (val result = response.firstOrFail(storeCode, filledItem.marketItemId.orEmpty())) {
        is Result2.Success -> {
            filledItem.gamebaseProductId = result.value.gamebaseProductId
        }

        is Result2.Failure -> {
            reportEvent(
                "List<PurchasableReceiptBase>?.toFilledIdWithException",
                result.value?.message,
                result.value
            )
            // On failure the receipt is dropped from the result and only the error is returned,
            // but a user id set above stays on the caller's object.
            return Pair(null, result.value)
        }
    }
    return Pair(filledItem, null)
}
