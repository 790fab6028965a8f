/*
 * Checks each purchase request before handing it to the purchase component, and turns every
 * refusal into an error delivered through runOnUiThread. Every public method goes through one
 * private helper. It checks, in order, the callback, the core's initialization, the component and
 * the activity. Only when all of these pass does it run the method's lambda, and the lambda
 * receives non-null values. Methods that take an optional configuration replace null with a
 * default built one. The product-id method adds its own empty check inside its lambda.
 */
package com.pridalio.android.gamebase

import android.app.Activity
import com.pridalio.android.gamebase.base.GamebaseError
import com.pridalio.android.gamebase.base.log.Logger
import com.pridalio.android.gamebase.base.purchase.PurchasableConfiguration
import com.pridalio.android.gamebase.base.purchase.PurchasableItem
import com.pridalio.android.gamebase.base.purchase.PurchasableReceipt
import com.pridalio.android.gamebase.base.purchase.PurchasableRetryTransactionResult
import com.pridalio.android.gamebase.base.purchase.PurchasableSubscriptionStatus
import com.pridalio.android.gamebase.toastiap.GamebaseToastIap
import com.pridalio.android.gamebase.util.runOnUiThread

/**
 * Between the purchase wrapper and the purchase component: before the start (or without the
 * component) a call answers "not initialized", a call without an activity is refused, and a call
 * without a callback is dropped, since nobody would hear its result.
 */
internal object PurchaseRequestApi {
    private const val TAG = "PurchaseRequestApi"
    /**
     * This is the domain stamped on each error made here, including the product-id error.
     */
    private const val DOMAIN = "com.pridalio.android.gamebase.PurchaseRequestApi"

    // Runs [request] with the component and the activity, or tells the callback why not.
    private fun <T> call(
        component: GamebaseToastIap?,
        activity: Activity?,
        callback: GamebaseDataCallback<T>?,
        request: (GamebaseToastIap, Activity, GamebaseDataCallback<T>) -> Unit
    ) {
        // The callback is checked before anything else. Without one there is nobody to report to,
        // so the request is only logged and the other arguments are never examined.
        if (callback == null) {
            Logger.w(TAG, "The callback is null.")
            return
        }
        // The first failing check decides the code. Before initialization with a null activity,
        // the caller gets code 1, not 3. The else branch returns from call itself after running
        // the request, so the delivery below runs only after a failed check.
        val error = when {
            !GamebaseCoreProvider.getInstance().isInitialized() -> GamebaseError.newError(DOMAIN, 1)
            component == null -> GamebaseError.newErrorWithAppendMessage(DOMAIN, 4001, "The launching information gives no purchase app key.")
            activity == null -> GamebaseError.newErrorWithAppendMessage(DOMAIN, 3, "'activity' is null.")
            else -> return request(component, activity, callback)
        }
        // Refusals are posted through runOnUiThread instead of being called back directly in the
        // caller's stack.
        runOnUiThread { callback.onCallback(null, error) }
    }

    /**
     * A null configuration becomes a freshly built default, so the component always receives a
     * non-null one.
     */
    private fun PurchasableConfiguration?.orDefault() = this ?: PurchasableConfiguration.newBuilder().build()

    fun requestReceipt(component: GamebaseToastIap?, activity: Activity?, itemSeq: Long, callback: GamebaseDataCallback<PurchasableReceipt>?) =
        call(component, activity, callback) { iap, a, c -> iap.requestPurchase(a, itemSeq, c) }

    fun requestReceiptByProductId(
        component: GamebaseToastIap?,
        activity: Activity?,
        productId: String?,
        extra: String?,
        callback: GamebaseDataCallback<PurchasableReceipt>?
    ) = call(component, activity, callback) { iap, a, c ->
        if (productId.isNullOrEmpty()) {
            // This check runs only after the callback, initialization, component and activity
            // checks have passed. A null or empty productId then gets code 3 with the appended
            // detail.
            runOnUiThread { c.onCallback(null, GamebaseError.newErrorWithAppendMessage(DOMAIN, 3, "'productId' is empty.")) }
        } else {
            // Inside this branch productId is smart-cast to non-null, and extra is passed on as
            // given, null included.
            iap.requestPurchase(a, productId, extra, c)
        }
    }

    fun requestItems(component: GamebaseToastIap?, activity: Activity?, callback: GamebaseDataCallback<List<PurchasableItem>>?) =
        call(component, activity, callback) { iap, a, c -> iap.requestItemListPurchasable(a, c) }

    /**
     * This delegates to requestItemListAtIAPConsole. The receipt-returning queries are
     * requestReceipts and requestReceiptsByConfiguration.
     */
    fun requestUnconsumedItems(component: GamebaseToastIap?, activity: Activity?, callback: GamebaseDataCallback<List<PurchasableItem>>?) =
        call(component, activity, callback) { iap, a, c -> iap.requestItemListAtIAPConsole(a, c) }

    fun requestReceipts(
        component: GamebaseToastIap?,
        activity: Activity?,
        configuration: PurchasableConfiguration?,
        callback: GamebaseDataCallback<List<PurchasableReceipt>>?
    ) = call(component, activity, callback) { iap, a, c -> iap.requestItemListOfNotConsumed(a, configuration.orDefault(), c) }

    /**
     * This differs from requestReceipts only in the component call: requestActivatedPurchases
     * instead of requestItemListOfNotConsumed.
     */
    fun requestReceiptsByConfiguration(
        component: GamebaseToastIap?,
        activity: Activity?,
        configuration: PurchasableConfiguration?,
        callback: GamebaseDataCallback<List<PurchasableReceipt>>?
    ) = call(component, activity, callback) { iap, a, c -> iap.requestActivatedPurchases(a, configuration.orDefault(), c) }

    fun retryTransaction(component: GamebaseToastIap?, activity: Activity?, callback: GamebaseDataCallback<PurchasableRetryTransactionResult>?) =
        call(component, activity, callback) { iap, a, c -> iap.requestRetryTransaction(a, c) }

    /**
     * The callback type here is non-null, but the request still passes through the same
     * initialization, component and activity checks.
     */
    fun requestSubscriptionStatuses(
        component: GamebaseToastIap?,
        activity: Activity?,
        configuration: PurchasableConfiguration?,
        callback: GamebaseDataCallback<List<PurchasableSubscriptionStatus>>
    ) = call(component, activity, callback) { iap, a, c -> iap.requestSubscriptionsStatus(a, configuration.orDefault(), c) }
}
