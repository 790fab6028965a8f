package com.pridalio.android.gamebase.base.purchase

import purchase.PurchasableReceiptBase

/**
 * The receipt of a purchase: the store's payment, its price and type, and when it was made.
 */
class PurchasableReceipt(
    val paymentSeq: String,
    val price: Double,
    val purchaseType: String?,
    val purchaseTime: Long = 0,
    marketItemId: String? = null,
    gamebaseProductId: String? = null
) : PurchasableReceiptBase(marketItemId, gamebaseProductId)
