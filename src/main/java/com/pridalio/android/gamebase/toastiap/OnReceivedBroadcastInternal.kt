/*
 * Takes the result of a consumable purchases query and sends at most one purchaseUpdated event,
 * for the newest receipt of type Promo.
 */
package com.pridalio.android.gamebase.toastiap

import com.pridalio.android.gamebase.base.GamebaseException
import com.pridalio.android.gamebase.base.purchase.PurchasableReceipt
import com.pridalio.android.gamebase.event.GamebaseEventHandlerManager
import com.pridalio.android.gamebase.event.data.GamebaseEventMessage
import util.ErrorChecker

/**
 * Forwards the most recent promo receipt among the queried purchases as a purchaseUpdated event.
 */
internal object OnReceivedBroadcastInternal :
    ((List<PurchasableReceipt>?, GamebaseException?) -> Unit) {
    override fun invoke(
        purchases: List<PurchasableReceipt>?,
        exception: GamebaseException?,
    ) {
        // An error ends the handler silently, so no event is sent and nothing is reported.
        if (ErrorChecker.isError(exception)) {
            return
        }

        // A null list, or a list with no Promo receipt, sends nothing.
        purchases
            ?.filter {
                it.purchaseType == "Promo"
            }
            ?.maxByOrNull {
                it.purchaseTime
            }?.also {
                GamebaseEventHandlerManager.notifyAllHandlers(
                    GamebaseEventMessage(
                        "purchaseUpdated",
                        it.toJsonString()
                    )
                )
            }
    }
}
