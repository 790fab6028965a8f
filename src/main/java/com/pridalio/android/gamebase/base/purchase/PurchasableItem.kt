package com.pridalio.android.gamebase.base.purchase

import com.pridalio.android.gamebase.base.ValueObject

/**
 * An item the store sells: its sequence and id in the store, price and type, whether it can be
 * bought, and the game's product id and name, which the library fills in from the game server.
 */
class PurchasableItem(
    val itemSeq: Long,
    val marketItemId: String?,
    val price: Double,
    val productType: String?,
    var isActive: Boolean = true,
    var gamebaseProductId: String? = null,
    var itemName: String? = null
) : ValueObject() {
    companion object {
        @JvmStatic
        fun from(json: String?): PurchasableItem? = try {
            fromJson(json, PurchasableItem::class.java)
        } catch (e: Exception) {
            null
        }
    }
}
