/*
 * Collects the two product lists from a single product detail callback and resumes a waiting
 * coroutine with one merged list plus that callback's error. Because the class is a three-argument
 * function type, an instance can be passed directly as the callback, and invoke forwards to
 * resumeWithMergedProductDetails.
 */
package com.pridalio.android.gamebase.toastiap

import com.pridalio.android.gamebase.base.GamebaseException
import com.pridalio.android.gamebase.base.purchase.PurchasableItem
import com.pridalio.android.gamebase.toastiap.GamebaseToastIap.RequestItemType

import kotlin.coroutines.Continuation
import kotlin.coroutines.resume

/**
 * Receives the product detail callback data and resumes the coroutine with the
 * product list merged according to the requested [RequestItemType].
 */
internal class ProductDetailsMerger(
    private val requestType: RequestItemType,
    private val continuation: Continuation<Pair<List<PurchasableItem>, GamebaseException?>>
) : (List<PurchasableItem>?, List<PurchasableItem>?, GamebaseException?) -> Unit {
    override fun invoke(
        instantItemList: List<PurchasableItem>?,
        subsItemList: List<PurchasableItem>?,
        error: GamebaseException?
    ) {
        resumeWithMergedProductDetails(instantItemList, subsItemList, error)
    }

    fun resumeWithMergedProductDetails(
        instantItemList: List<PurchasableItem>?,
        subsItemList: List<PurchasableItem>?,
        error: GamebaseException?
    ) {
        val mergedList = when (requestType) {
            // ONLY_VALID ignores subsItemList entirely, and a null instant list becomes empty, so
            // the resumed pair never carries a null list.
            RequestItemType.ONLY_VALID -> instantItemList ?: emptyList()
            // ALL puts instant items first and then subscriptions: instant [a, b] with subs [c]
            // gives [a, b, c], and null with [c] gives [c].
            RequestItemType.ALL -> {
                (instantItemList ?: emptyList()) + (subsItemList ?: emptyList())
            }
        }
        // The error is passed along untouched even when the list is non-empty, and a continuation
        // may be resumed only once.
        continuation.resume(Pair(mergedList.toList(), error))
    }
}
