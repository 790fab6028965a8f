package purchase

import com.pridalio.android.gamebase.base.ValueObject

/**
 * What a store's receipt or subscription status tells of its product: the store's item id, and
 * the game's product id and user, which the library fills in where the store leaves them out.
 */
open class PurchasableReceiptBase(
    val marketItemId: String?,
    var gamebaseProductId: String? = null,
    var userId: String? = null
) : ValueObject()
