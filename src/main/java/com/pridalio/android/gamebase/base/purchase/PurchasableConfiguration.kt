package com.pridalio.android.gamebase.base.purchase

/**
 * How the store is asked for purchases.
 */
class PurchasableConfiguration private constructor() {
    class Builder {
        fun build(): PurchasableConfiguration = PurchasableConfiguration()
    }

    companion object {
        @JvmStatic
        fun newBuilder(): Builder = Builder()
    }
}
