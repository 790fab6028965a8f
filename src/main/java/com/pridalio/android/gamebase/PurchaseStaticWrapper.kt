/*
 * Exposes purchase operations as JVM static functions that callers reach without an instance. Each
 * function first stores a non-null activity on the shared GamebaseCoreProvider instance. It then
 * forwards its arguments, along with the provider's purchase component, to the matching
 * PurchaseRequestApi call. A null activity leaves the stored activity in place but is still passed
 * to PurchaseRequestApi, which decides how to handle it. The provider's activity is shared state
 * that calls in all three wrappers write, so the last non-null activity given to any of them is
 * the one that stays.
 */
package com.pridalio.android.gamebase

import android.app.Activity

import com.pridalio.android.gamebase.base.purchase.PurchasableConfiguration
import com.pridalio.android.gamebase.base.purchase.PurchasableItem
import com.pridalio.android.gamebase.base.purchase.PurchasableReceipt
import com.pridalio.android.gamebase.base.purchase.PurchasableRetryTransactionResult
import com.pridalio.android.gamebase.base.purchase.PurchasableSubscriptionStatus

// Static purchase entry points: each call remembers the given activity, then delegates to the purchase component.
class PurchaseStaticWrapper {
    companion object {
        @JvmStatic
        @GamebaseCoreProvider.Exposed
        @GamebaseCoreProvider.Logged
        @GamebaseCoreProvider.Guarded
        fun requestReceipt(activity: Activity?, transactionId: Long, callback: GamebaseDataCallback<PurchasableReceipt>?) {
            // Only a non-null activity is stored, so a null argument does not erase the activity
            // the provider already holds. Every function below uses the same guard.
            if (activity != null) {
                GamebaseCoreProvider.getInstance().activity = activity
            }
            // The purchase component is read from the provider on every call rather than kept
            // here, so whatever the provider holds at call time is used.
            PurchaseRequestApi.requestReceipt(GamebaseCoreProvider.getInstance().purchaseComponent, activity, transactionId, callback)
        }

        @JvmStatic
        @GamebaseCoreProvider.Exposed
        @GamebaseCoreProvider.Logged
        @GamebaseCoreProvider.Guarded
        fun requestItems(activity: Activity?, callback: GamebaseDataCallback<List<PurchasableItem>>?) {
            if (activity != null) {
                GamebaseCoreProvider.getInstance().activity = activity
            }
            PurchaseRequestApi.requestItems(GamebaseCoreProvider.getInstance().purchaseComponent, activity, callback)
        }

        @JvmStatic
        @GamebaseCoreProvider.Exposed
        @GamebaseCoreProvider.Logged
        @GamebaseCoreProvider.Guarded
        fun requestReceipts(activity: Activity?, configuration: PurchasableConfiguration?, callback: GamebaseDataCallback<List<PurchasableReceipt>>?) {
            if (activity != null) {
                GamebaseCoreProvider.getInstance().activity = activity
            }
            // The argument list matches requestReceiptsByConfiguration, but this call goes to a
            // separate PurchaseRequestApi function, so the two are not aliases at this level.
            PurchaseRequestApi.requestReceipts(GamebaseCoreProvider.getInstance().purchaseComponent, activity, configuration, callback)
        }

        @JvmStatic
        @GamebaseCoreProvider.Exposed
        @GamebaseCoreProvider.Logged
        @GamebaseCoreProvider.Guarded
        fun requestReceiptByProductId(activity: Activity?, productId: String?, callback: GamebaseDataCallback<PurchasableReceipt>?) {
            if (activity != null) {
                GamebaseCoreProvider.getInstance().activity = activity
            }
            // This shares its API function with requestReceiptWithExtra. Here the extra argument
            // is fixed to null, and that is the only difference between the two.
            PurchaseRequestApi.requestReceiptByProductId(GamebaseCoreProvider.getInstance().purchaseComponent, activity, productId, null, callback)
        }

        @JvmStatic
        @GamebaseCoreProvider.Exposed
        @GamebaseCoreProvider.Logged
        @GamebaseCoreProvider.Guarded
        fun requestReceiptWithExtra(activity: Activity?, productId: String?, extra: String?, callback: GamebaseDataCallback<PurchasableReceipt>?) {
            if (activity != null) {
                GamebaseCoreProvider.getInstance().activity = activity
            }
            // This makes the same call as requestReceiptByProductId, but forwards the caller's
            // extra string unchanged, null included.
            PurchaseRequestApi.requestReceiptByProductId(GamebaseCoreProvider.getInstance().purchaseComponent, activity, productId, extra, callback)
        }

        @JvmStatic
        @GamebaseCoreProvider.Exposed
        @GamebaseCoreProvider.Logged
        @GamebaseCoreProvider.Guarded
        fun requestUnconsumedItems(activity: Activity?, callback: GamebaseDataCallback<List<PurchasableItem>>?) {
            if (activity != null) {
                GamebaseCoreProvider.getInstance().activity = activity
            }
            PurchaseRequestApi.requestUnconsumedItems(GamebaseCoreProvider.getInstance().purchaseComponent, activity, callback)
        }

        @JvmStatic
        @GamebaseCoreProvider.Exposed
        @GamebaseCoreProvider.Logged
        @GamebaseCoreProvider.Guarded
        fun requestReceiptsByConfiguration(activity: Activity?, configuration: PurchasableConfiguration?, callback: GamebaseDataCallback<List<PurchasableReceipt>>?) {
            if (activity != null) {
                GamebaseCoreProvider.getInstance().activity = activity
            }
            // The arguments are the same as in requestReceipts, yet the call reaches a different
            // PurchaseRequestApi function. Changing one of the two does not change the other.
            PurchaseRequestApi.requestReceiptsByConfiguration(GamebaseCoreProvider.getInstance().purchaseComponent, activity, configuration, callback)
        }

        @JvmStatic
        @GamebaseCoreProvider.Exposed
        @GamebaseCoreProvider.Logged
        @GamebaseCoreProvider.Guarded
        fun retryTransaction(activity: Activity?, callback: GamebaseDataCallback<PurchasableRetryTransactionResult>?) {
            if (activity != null) {
                GamebaseCoreProvider.getInstance().activity = activity
            }
            PurchaseRequestApi.retryTransaction(GamebaseCoreProvider.getInstance().purchaseComponent, activity, callback)
        }

        @JvmStatic
        @GamebaseCoreProvider.Exposed
        @GamebaseCoreProvider.Logged
        @GamebaseCoreProvider.Guarded
        fun requestSubscriptionStatuses(activity: Activity?, configuration: PurchasableConfiguration?, callback: GamebaseDataCallback<List<PurchasableSubscriptionStatus>>) {
            // Unlike the other functions, this one declares a non-null callback parameter. Kotlin
            // callers cannot pass null, and a Java caller passing null fails Kotlin's parameter
            // check before the activity is stored.
            if (activity != null) {
                GamebaseCoreProvider.getInstance().activity = activity
            }
            PurchaseRequestApi.requestSubscriptionStatuses(GamebaseCoreProvider.getInstance().purchaseComponent, activity, configuration, callback)
        }
    }
}
