package com.pridalio.android.gamebase.base.purchase

import com.pridalio.android.gamebase.base.ValueObject

/**
 * The receipt of a purchase.
 */
class PurchasableReceipt(val paymentSeq: String, val price: Double, val purchaseType: String?) : ValueObject()
