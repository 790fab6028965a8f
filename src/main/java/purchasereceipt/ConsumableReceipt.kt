package purchasereceipt

import com.pridalio.android.gamebase.base.ValueObject

/**
 * The receipt of an item bought and not consumed yet.
 */
class ConsumableReceipt : ValueObject()
