package com.pridalio.android.gamebase.base.purchase

import purchase.PurchasableReceiptBase

/**
 * A subscription the store holds for the user.
 */
class PurchasableSubscriptionStatus(marketItemId: String?, gamebaseProductId: String? = null) :
    PurchasableReceiptBase(marketItemId, gamebaseProductId)
