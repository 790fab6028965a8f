package com.pridalio.android.gamebase.base.purchase

import com.pridalio.android.gamebase.base.ReflectionException

/**
 * Finds the store's adapter by name, so that a game ships only the modules it uses.
 */
object PurchaseProvider {
    private const val TOAST_PURCHASABLE_CLASS = "com.pridalio.android.gamebase.purchase.toastiap.PurchaseAdapter"

    /** A new store adapter. */
    @JvmStatic
    @Throws(ReflectionException::class)
    fun newToastPurchasable(): GamebaseToastPurchasable = try {
        Class.forName(TOAST_PURCHASABLE_CLASS).getConstructor().newInstance() as GamebaseToastPurchasable
    } catch (e: Exception) {
        throw ReflectionException("$TOAST_PURCHASABLE_CLASS could not be created.", e)
    }
}
