package com.pridalio.android.gamebase.base.purchase

import com.pridalio.android.gamebase.base.ValueObject

/**
 * What retrying the unfinished purchases gave: the receipts that went through and those that failed.
 */
class PurchasableRetryTransactionResult : ValueObject() {
    var successList: List<PurchasableReceipt> = emptyList()
    var failList: List<PurchasableReceipt> = emptyList()
}
