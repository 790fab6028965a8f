/*
 * Connects the game's in-app purchase requests to a store purchasable created through
 * PurchaseProvider and to the Gamebase server reached over a GamebaseWebSocket. initialize must
 * run first to create toastPurchasable, and every request then has to pass validateState (socket,
 * purchasable and a logged-in user) before any store or server call. Store callbacks and socket
 * requests are wrapped with suspendCoroutine, so each flow runs as a coroutine in AppScope and
 * returns to the caller's GamebaseDataCallback through runOnUiThread. Store items and receipts are
 * matched with server products by market item id, which supplies gamebaseProductId, and registered
 * PurchaseEventListeners are notified by interface type along the way. storeCode is shared state
 * that is read at request time and replaced when a store-code-changed update arrives.
 */
package com.pridalio.android.gamebase.toastiap

import android.app.Activity
import android.content.Context
import android.content.Intent
import com.pridalio.android.gamebase.Gamebase
import com.pridalio.android.gamebase.GamebaseCoreProvider
import com.pridalio.android.gamebase.GamebaseDataCallback
import com.pridalio.android.gamebase.GamebaseSystemInfo
import com.pridalio.android.gamebase.GamebaseWebSocket
import com.pridalio.android.gamebase.base.GamebaseError
import com.pridalio.android.gamebase.base.GamebaseException
import com.pridalio.android.gamebase.base.ReflectionException
import com.pridalio.android.gamebase.base.ValueObject
import com.pridalio.android.gamebase.base.log.Logger
import com.pridalio.android.gamebase.base.purchase.GamebaseToastIapConfiguration
import com.pridalio.android.gamebase.base.purchase.GamebaseToastPurchasable
import com.pridalio.android.gamebase.base.purchase.PurchasableConfiguration
import com.pridalio.android.gamebase.base.purchase.PurchasableItem
import com.pridalio.android.gamebase.base.purchase.PurchasableReceipt
import com.pridalio.android.gamebase.base.purchase.PurchasableRetryTransactionResult
import com.pridalio.android.gamebase.base.purchase.PurchasableSubscriptionStatus
import com.pridalio.android.gamebase.base.purchase.PurchaseProvider
import com.pridalio.android.gamebase.event.GamebaseEventHandlerManager
import com.pridalio.android.gamebase.event.data.GamebaseEventMessage
import com.pridalio.android.gamebase.internal.listeners.GamebaseSystemInfoStoreCodeChangedResult
import com.pridalio.android.gamebase.launching.data.LaunchingInfo
import com.pridalio.android.gamebase.reportError
import com.pridalio.android.gamebase.util.runOnUiThread
import app.util2.AppScope
import app.util2.Result2
import launching.LaunchingInfoListener
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.withContext
import purchaseevent.ItemListPurchasableListener
import util.ErrorChecker
import util.ErrorChecker.isError
import purchaseevent.PurchaseEventListener
import listener.ToastIapPurchaseListener
import purchaseevent.ItemListOfNotConsumedListener
import listener.ToastIapReceiptListener
import observer.GamebaseEventListener
import org.json.JSONObject
import purchase.PurchasableReceiptBase
import app.iap.GetGamebaseProductsRequest
import app.iap.GetProductWithGamebaseProductIdRequest
import app.iap.GetProductsWithMarketItemIdRequest
import java.util.concurrent.CopyOnWriteArraySet
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

/**
 * Implements LaunchingInfoListener and GamebaseEventListener so it can receive launching and
 * system-info updates, but it acts only on a store-code change. The activity constructor parameter
 * is not kept as a property, so each request takes its own Activity.
 */
class GamebaseToastIap(
    activity: Activity,
    private val webSocket: GamebaseWebSocket?,
    private val mGBIapConfiguration: GamebaseToastIapConfiguration,
) : LaunchingInfoListener, GamebaseEventListener {
    /**
     * Stays null until initialize creates it. validateState rejects every request while it is
     * null, and the companion reaches it through the purchase component to forward broadcasts.
     */
    private var toastPurchasable: GamebaseToastPurchasable? = null
    /**
     * Read when each request runs, not when the object is built, so a store-code update applies to
     * every request started after it. The value goes to the store calls and to the N:1 and Amazon
     * checks.
     */
    var storeCode: String = mGBIapConfiguration.storeCode
    /**
     * A copy-on-write set. Notifying iterates over a snapshot, so a listener may add or remove
     * listeners during a callback without a ConcurrentModificationException, and adding the same
     * listener twice keeps a single entry.
     */
    private val listeners = CopyOnWriteArraySet<PurchaseEventListener>()

    /**
     * Other update types are ignored. For example, an update whose newStoreCode is "STORE_B" makes
     * the next purchase pass "STORE_B" to the store.
     */
    override fun <T : Any?> onUpdate(data: T) {
        if (data is GamebaseSystemInfoStoreCodeChangedResult) {
            storeCode = data.newStoreCode
        }
    }

    /**
     * Launching info changes are accepted but have no effect here.
     */
    override fun onLaunchingInfoUpdate(launchingInfo: LaunchingInfo) {
    }

    /**
     * Turns requestProductDetails into a suspend call: the store callback resumes the continuation
     * with the items and the error as a pair. With ONLY_VALID, items whose isActive is false are
     * removed, so three items with one inactive give two. A null list stays null, and ALL passes
     * the list on as returned. The callback has to fire exactly once, because suspendCoroutine
     * throws on a second resume and never returns if none comes.
     */
    internal suspend fun suspendIAPRequestProductDetails(
        toastPurchasable: GamebaseToastPurchasable,
        activity: Activity,
        storeCode: String,
        requestItemType: RequestItemType,
    ): Pair<List<PurchasableItem>?, GamebaseException?> {
        return suspendCoroutine { c ->
            toastPurchasable.requestProductDetails(
                activity,
                storeCode,
                GamebaseDataCallback<List<PurchasableItem>> { items, e ->
                    val filteredItems = if (requestItemType == RequestItemType.ONLY_VALID) {
                        items?.filter { it.isActive }
                    } else {
                        items
                    }
                    c.resume(Pair(filteredItems, e))
                }
            )
        }
    }

    /**
     * Purchase by item sequence number. withContext(Dispatchers.Main) puts the store call on the
     * main thread whatever dispatcher the caller runs on, and the coroutine resumes with the
     * receipt and the error paired.
     */
    private suspend fun suspendPurchase(
        toastPurchasable: GamebaseToastPurchasable,
        activity: Activity,
        storeCode: String,
        itemSeq: Long,
        requestJson: JSONObject,
    ): Pair<PurchasableReceipt?, GamebaseException?> = withContext(Dispatchers.Main) {
        suspendCoroutine<Pair<PurchasableReceipt?, GamebaseException?>> { c ->
            toastPurchasable.requestPurchase(
                activity,
                storeCode,
                itemSeq,
                requestJson
            ) { receipt, e -> c.resume(Pair(receipt, e)) }
        }
    }

    /**
     * Purchase by market item id together with gamebaseProductId and an optional payload, also run
     * on Dispatchers.Main. The store receives the request JSON built from user and device data.
     */
    private suspend fun suspendPurchase(
        toastPurchasable: GamebaseToastPurchasable,
        activity: Activity,
        storeCode: String,
        marketItemId: String,
        gamebaseProductId: String,
        requestJson: JSONObject,
        payload: String?,
    ): Pair<PurchasableReceipt?, GamebaseException?> = withContext(Dispatchers.Main) {
        suspendCoroutine<Pair<PurchasableReceipt?, GamebaseException?>> { c ->
            toastPurchasable.requestPurchase(
                activity,
                storeCode,
                marketItemId,
                gamebaseProductId,
                requestJson,
                payload
            ) { receipt, e -> c.resume(Pair(receipt, e)) }
        }
    }

    /**
     * Asks the server for the product list. ProductListCallback receives the continuation, the
     * request and the item type, and its resume delivers the products-and-error pair that
     * requestItemListPurchasableInternal awaits.
     */
    internal suspend fun fetchServerItems(
        webSocket: GamebaseWebSocket,
        requestItemType: RequestItemType,
    ): Pair<List<GamebaseProduct>?, GamebaseException?> {
        return suspendCoroutine { c ->
            val request = GetGamebaseProductsRequest()
            webSocket.request(request, ProductListCallback(requestItemType, c, request))
        }
    }

    /**
     * Looks up one product by gamebaseProductId. It yields a Result2 rather than a pair, so the
     * caller branches on Success or Failure, and a Success value may still be null.
     */
    private suspend fun fetchServerProduct(
        webSocket: GamebaseWebSocket,
        gamebaseProductId: String,
    ): Result2<GamebaseException, GamebaseProduct?> {
        return suspendCoroutine { c ->
            val request = GetProductWithGamebaseProductIdRequest(gamebaseProductId)
            webSocket.request(request, ProductCallback(gamebaseProductId, c, request))
        }
    }

    /**
     * Looks up every server product mapped to one market item id; firstOrFail then reduces the
     * list to a single product.
     */
    internal suspend fun fetchMapping(
        webSocket: GamebaseWebSocket,
        marketItemId: String,
    ): Result2<GamebaseException, List<GamebaseProduct>?> {
        return suspendCoroutine { c ->
            val request = GetProductsWithMarketItemIdRequest(marketItemId)
            webSocket.request(request, ProductsByMarketItemIdCallback(marketItemId, c, request))
        }
    }

    /**
     * Takes the first product mapped to the market item id and reports N:1 mappings.
     */
    internal fun Result2<GamebaseException, List<GamebaseProduct>?>.firstOrFail(
        storeCode: String,
        marketItemId: String,
    ): Result2<GamebaseException, GamebaseProduct> {
        return when (this) {
            is Result2.Success -> {
                val products = value
                // A null or empty list becomes a failure with code 4006 that names the market item
                // id, so a receipt for an unmapped item cannot be resolved.
                if (products.isNullOrEmpty()) {
                    Result2.failure(
                        GamebaseError.newErrorWithAppendMessage(
                            "com.pridalio.android.gamebase.toastiap.GamebaseToastIap",
                            4006,
                            "with marketItemId '$marketItemId'."
                        )
                    )
                } else {
                    // For example, products [P1, P2] for marketItemId m1 report the mapping with
                    // both products listed, and P1 is still used; the report does not stop the
                    // flow.
                    if (products.size > 1) {
                        reportError(
                            "GamebaseToastIap.Either.firstOrFail",
                            "The store code '$storeCode' does not support N:1 items.\n"
                                    + "Two or more 'gamebaseProductId's are mapped to one marketItemId '$marketItemId'.\n"
                                    + " : ${products.joinToString()}"
                        )
                    }
                    Result2.success(products[0])
                }
            }
            is Result2.Failure -> this
        }
    }

    /**
     * True only when the store code is exactly "AMAZON" (case-sensitive) and the market item id is
     * null or empty. Such receipts skip the server lookup in toFilledIdWithException and are kept
     * as they are.
     */
    internal fun isAmazonMissingId(storeCode: String, marketItemId: String?): Boolean {
        return storeCode == "AMAZON" && marketItemId.isNullOrEmpty()
    }

    /**
     * Resolves gamebaseProductId for each receipt in parallel, one async per item inside
     * coroutineScope, so the call returns only after every lookup ends. awaitAll keeps the results
     * in input order. Items are changed in place: a successful lookup writes gamebaseProductId
     * onto the receipt that was passed in.
     */
    private suspend fun <T : PurchasableReceiptBase> toFilledIdWithException(
        list: List<T>,
        webSocket: GamebaseWebSocket,
        storeCode: String,
    ): List<Pair<T?, GamebaseException?>> = coroutineScope {
        list.map { item ->
            async {
                // Receipts that already carry an id, and Amazon receipts without a market item id,
                // need no lookup and come back with no error.
                if (!item.gamebaseProductId.isNullOrEmpty() || isAmazonMissingId(storeCode, item.marketItemId)) {
                    return@async Pair<T?, GamebaseException?>(item, null)
                }
                // A null market item id is looked up as an empty string.
                val marketItemId = item.marketItemId.orEmpty()
                // On failure the pair holds no item, only the error from fetchMapping or
                // firstOrFail, so the failed receipt itself is not returned.
                when (val result = fetchMapping(webSocket, marketItemId).firstOrFail(storeCode, marketItemId)) {
                    is Result2.Success -> {
                        item.gamebaseProductId = result.value.gamebaseProductId
                        Pair<T?, GamebaseException?>(item, null)
                    }
                    is Result2.Failure -> Pair<T?, GamebaseException?>(null, result.value)
                }
            }
        }.awaitAll()
    }

    /**
     * Returns the items whose gamebaseProductId could be resolved, or the first error if none could.
     */
    private suspend fun <T : PurchasableReceiptBase> toValidReceiptWithException(
        list: List<T>?,
        appKey: String,
        webSocket: GamebaseWebSocket,
        storeCode: String,
    ): Pair<List<T>?, GamebaseException?> {
        // A null store list gives (null, null), which the callers pass on as no data and no error.
        if (list == null) {
            return Pair(null, null)
        }
        val results = toFilledIdWithException(list, webSocket, storeCode)
        // Each failed lookup is reported to ItemListOfNotConsumedListeners with a null item,
        // because the failure pair carries no receipt.
        for ((item, e) in results) {
            if (isError(e)) {
                notifyQueryListeners(appKey, item, null, e)
            }
        }
        // Partial success wins. With three receipts where one lookup fails, the two resolved
        // receipts come back with no error; the first error is returned only when none resolve.
        val validItems = results.mapNotNull { it.first }
        if (validItems.isNotEmpty()) {
            return Pair(validItems, null)
        }
        val exception = results.firstNotNullOfOrNull { it.second }
        if (exception != null) {
            return Pair(null, exception)
        }
        // Reached only for an empty input list, because every pair without an item carries an
        // error; the result is an empty list with no error.
        return Pair(validItems, null)
    }

    /**
     * Builds a PurchasableItem from the item's string form through PurchasableItem.from. A null
     * result makes the item-list join drop that product.
     */
    private fun copyItem(item: PurchasableItem): PurchasableItem? {
        return PurchasableItem.from(item.toString())
    }

    /**
     * Collects user and device fields for the store purchase request. Android's org.json removes a
     * key when the value put is null, so a missing user id leaves "userId" out rather than writing
     * null. userMetaData is added only when both the analytics controller and its user data exist.
     */
    private fun buildRequestJson(): JSONObject {
        return JSONObject().apply {
            put("userId", Gamebase.getUserID())
            put("idPCode", Gamebase.getLastLoggedInProvider())
            put("appId", GamebaseSystemInfo.getInstance().appId)
            put("clientVersion", GamebaseSystemInfo.getInstance().appVersion)
            put("deviceModel", GamebaseSystemInfo.getInstance().deviceModel)
            put("osCode", GamebaseSystemInfo.getInstance().osCodeForGamebaseServer)
            put("usimCountryCode", GamebaseSystemInfo.getInstance().countryCodeOfUSIM)
            put("deviceCountryCode", GamebaseSystemInfo.getInstance().countryCodeOfDevice)
            val userData = GamebaseCoreProvider.getInstance().analyticsController?.userData
            if (null != userData) {
                put("userMetaData", userData.toMap())
            }
        }
    }

    /**
     * Creates the store purchasable through PurchaseProvider and initializes it with the
     * configuration, returning the init error or null. If creation throws ReflectionException, the
     * method still returns null and toastPurchasable keeps its earlier value, so later requests
     * fail in validateState while that value is null.
     */
    fun initialize(): GamebaseException? {
        Logger.d("GamebaseToastIap", "GamebaseToastIap.initialize($mGBIapConfiguration)")
        var e: GamebaseException? = null
        try {
            toastPurchasable = PurchaseProvider.newToastPurchasable()
            toastPurchasable?.let {
                e = it.init(mGBIapConfiguration)
            }
        } catch (exception: ReflectionException) {
            e = null
        }
        return e
    }

    /**
     * The checks run in a fixed order and the first failure wins. A null socket or purchasable
     * gives code 4001 with the name in the message, and a missing or blank user id gives code 2.
     * For example, with no socket and no user, the caller sees 4001 for the socket.
     */
    private fun validateState(
        webSocket: GamebaseWebSocket?,
        toastPurchasable: GamebaseToastPurchasable?,
    ): GamebaseException? {
        if (webSocket == null) {
            Logger.w("GamebaseToastIap", "'webSocket' is null.")
            return GamebaseError.newErrorWithAppendMessage(
                "com.pridalio.android.gamebase.toastiap.GamebaseToastIap",
                4001,
                "'webSocket' is null."
            )
        }
        if (toastPurchasable == null) {
            Logger.w("GamebaseToastIap", "'purchasable' is null.")
            return GamebaseError.newErrorWithAppendMessage(
                "com.pridalio.android.gamebase.toastiap.GamebaseToastIap",
                4001,
                "'purchasable' is null."
            )
        }
        if (!isLoggedIn()) {
            Logger.w("GamebaseToastIap", "Not logged in.")
            return GamebaseError.newError("com.pridalio.android.gamebase.toastiap.GamebaseToastIap", 2)
        }
        return null
    }

    /**
     * Sends the appKey, the init settings and the result to each ItemListPurchasableListener. A
     * listener that implements several listener interfaces is reached by each matching notify
     * method.
     */
    private fun notifyInitListeners(
        appKey: String,
        initSettings: JSONObject?,
        e: GamebaseException?,
    ) {
        listeners.filterIsInstance<ItemListPurchasableListener>().forEach {
            it.onItemListPurchasable(appKey, initSettings, e)
        }
    }

    /**
     * Reports not-consumed query results in one of two forms: a single receipt slot with an
     * id-resolution error, or the receipt list with the query error.
     */
    private fun notifyQueryListeners(
        appKey: String,
        item: PurchasableReceiptBase?,
        receipts: List<PurchasableReceipt>?,
        e: GamebaseException?,
    ) {
        listeners.filterIsInstance<ItemListOfNotConsumedListener>().forEach {
            it.onItemListOfNotConsumed(appKey, item, receipts, e)
        }
    }

    /**
     * itemSeq is set for purchases by sequence number, and gamebaseProductId with payload for
     * purchases by product id; the fields that don't apply are null.
     */
    private fun notifyPurchaseListeners(
        appKey: String,
        storeCode: String,
        itemSeq: Long?,
        gamebaseProductId: String?,
        payload: String?,
        purchasable: PurchasableReceipt?,
        e: GamebaseException?,
    ) {
        listeners.filterIsInstance<ToastIapPurchaseListener>().forEach {
            it.onPurchase(appKey, storeCode, itemSeq, gamebaseProductId, payload, purchasable, e)
        }
    }

    /**
     * Nothing is sent on error or when the receipt is null, so ToastIapReceiptListeners see only
     * successful receipts.
     */
    private fun notifyReceiptListeners(storeCode: String, purchasableReceipt: PurchasableReceipt?, e: GamebaseException?) {
        if (ErrorChecker.isSuccess(e) && purchasableReceipt != null) listeners.filterIsInstance<ToastIapReceiptListener>().forEach {
            it.onReceipt(storeCode, purchasableReceipt)
        }
    }

    /**
     * Shared by both item-list entry points; the item type decides whether inactive store items
     * are filtered out. The returned Job belongs to AppScope, and every outcome, including a
     * validation failure, reaches the callback through runOnUiThread.
     */
    private fun requestItemListPurchasableInternal(
        activity: Activity,
        webSocket: GamebaseWebSocket?,
        toastPurchasable: GamebaseToastPurchasable?,
        jobName: String,
        requestItemType: RequestItemType,
        callback: GamebaseDataCallback<List<PurchasableItem>>,
    ): Job {
        return AppScope.launchNamed("GamebaseToastIap.$jobName") {
            val e: GamebaseException? = validateState(webSocket, toastPurchasable)
            if (isError(e)) {
                runOnUiThread { callback.onCallback(null, e) }
                return@launchNamed
            }

            // The server products and the store products are requested at the same time.
            val gbServerJob = async {
                // The !! holds because validateState returned no error for these same parameter
                // values.
                fetchServerItems(webSocket!!, requestItemType)
            }
            val iapSdkJob = async {
                suspendIAPRequestProductDetails(toastPurchasable!!, activity, storeCode, requestItemType)
            }

            // The server error is checked before the store result, so when both fail the caller
            // gets the server error.
            val (gsProducts, gsException) = gbServerJob.await()
            if (isError(gsException)) {
                runOnUiThread { callback.onCallback(null, gsException) }
                return@launchNamed
            }
            val (iapSdkItems, iapSdkException) = iapSdkJob.await()
            if (isError(iapSdkException)) {
                runOnUiThread { callback.onCallback(null, iapSdkException) }
                return@launchNamed
            }

            // Each server product is joined with a copy of the store item that has the same market item id.
            val purchasableItems: List<PurchasableItem> = gsProducts?.mapNotNull { gsProduct ->
                iapSdkItems?.firstOrNull { iapSdkItem ->
                    iapSdkItem.marketItemId == gsProduct.marketItemId
                }?.let {
                    // The server products drive the result. With server products A (market m1) and
                    // B (m2) and a store item only for m1, the list holds one item, for A; B is
                    // dropped, and so is any product whose copy comes back null. Order follows the
                    // server list.
                    copyItem(it)
                }?.apply {
                    gamebaseProductId = gsProduct.gamebaseProductId
                    // A product is active only if both the store and the server say so. For
                    // example, an active store item matched with an inactive server product gives
                    // isActive false.
                    isActive = isActive && gsProduct.isActive
                    // The display name comes from the server product and replaces the store's
                    // name.
                    itemName = gsProduct.gamebaseProductName
                }
            } ?: emptyList()

            // A null server list gives an empty list, not an error.
            runOnUiThread { callback.onCallback(purchasableItems, null) }
        }
    }

    /**
     * On a validation failure the callback is called at once on the calling thread and nothing is
     * launched. Otherwise the work runs on Dispatchers.Main.
     */
    private fun requestActivatedPurchasesInternal(
        appKey: String,
        webSocket: GamebaseWebSocket?,
        toastPurchasable: GamebaseToastPurchasable?,
        activity: Activity,
        purchasableConfiguration: PurchasableConfiguration,
        storeCode: String,
        jobName: String,
        callback: GamebaseDataCallback<List<PurchasableReceipt>>?,
    ) {
        val e: GamebaseException? = validateState(webSocket, toastPurchasable)
        if (isError(e)) {
            callback?.onCallback(null, e)
            return
        }

        AppScope.launchNamed(jobName, Dispatchers.Main) {
            val (activatedPurchases, activatedException) =
                suspendCoroutine<Pair<List<PurchasableReceipt>?, GamebaseException?>> { c ->
                    toastPurchasable!!.requestActivatedPurchases(
                        activity,
                        storeCode,
                        purchasableConfiguration
                    ) { list, error -> c.resume(Pair(list, error)) }
                }
            // Receipts go on to id resolution even when the store reported an error alongside
            // them.
            val (activatedItemList, error) = toValidReceiptWithException(
                activatedPurchases,
                appKey,
                webSocket!!,
                storeCode
            )
            // Each resolved receipt is offered to receipt listeners, which receive none of them
            // when the store reported an error.
            if (activatedItemList != null) {
                for (activatedItem in activatedItemList) {
                    notifyReceiptListeners(storeCode, activatedItem, activatedException)
                }
            }
            // The store's error takes precedence; the id-resolution error is reported only when
            // the store call succeeded.
            callback?.onCallback(activatedItemList, if (null == activatedException) error else activatedException)
        }
    }

    /**
     * Same validation and early callback as the activated-purchases flow, with the work running on
     * Dispatchers.Main.
     */
    private fun requestItemListOfNotConsumedInternal(
        appKey: String,
        webSocket: GamebaseWebSocket?,
        toastPurchasable: GamebaseToastPurchasable?,
        activity: Activity,
        purchasableConfiguration: PurchasableConfiguration,
        storeCode: String,
        jobName: String,
        callback: GamebaseDataCallback<List<PurchasableReceipt>>?,
    ) {
        val e: GamebaseException? = validateState(webSocket, toastPurchasable)
        if (isError(e)) {
            callback?.onCallback(null, e)
            return
        }

        AppScope.launchNamed(jobName, Dispatchers.Main) {
            val (notConsumedReceiptList, error) =
                suspendCoroutine<Pair<List<PurchasableReceipt>?, GamebaseException?>> { c ->
                    toastPurchasable!!.requestConsumablePurchases(
                        activity,
                        storeCode,
                        purchasableConfiguration
                    ) { list, exception -> c.resume(Pair(list, exception)) }
                }
            // A store failure goes to query listeners and to the callback with whatever list came
            // back, and id resolution is skipped.
            if (isError(error)) {
                notifyQueryListeners(appKey, null, notConsumedReceiptList, error)
                callback?.onCallback(notConsumedReceiptList, error)
                return@launchNamed
            }

            val (activatedItemList, activatedException) = toValidReceiptWithException(
                notConsumedReceiptList,
                appKey,
                webSocket!!,
                storeCode
            )
            if (activatedItemList != null) {
                for (activatedItem in activatedItemList) {
                    // error here is the store result, already known not to be an error, so each
                    // resolved receipt reaches the receipt listeners.
                    notifyReceiptListeners(storeCode, activatedItem, error)
                }
                // Query listeners get the resolved list once; single receipts that failed
                // resolution were already reported inside toValidReceiptWithException.
                notifyQueryListeners(appKey, null, activatedItemList, activatedException)
            }
            callback?.onCallback(activatedItemList, activatedException)
        }
    }

    /**
     * Subscription status entries go through the same id resolution as receipts, but no listener
     * is notified of the resulting list.
     */
    private fun requestSubscriptionsStatusInternal(
        appKey: String,
        webSocket: GamebaseWebSocket?,
        toastPurchasable: GamebaseToastPurchasable?,
        activity: Activity,
        purchasableConfiguration: PurchasableConfiguration,
        storeCode: String,
        jobName: String,
        callback: GamebaseDataCallback<List<PurchasableSubscriptionStatus>>?,
    ) {
        val e: GamebaseException? = validateState(webSocket, toastPurchasable)
        if (isError(e)) {
            callback?.onCallback(null, e)
            return
        }

        AppScope.launchNamed(jobName, Dispatchers.Main) {
            val (subscriptionsStatusList, subscriptionsStatusException) =
                suspendCoroutine<Pair<List<PurchasableSubscriptionStatus>?, GamebaseException?>> { c ->
                    toastPurchasable!!.requestSubscriptionsStatus(
                        activity,
                        storeCode,
                        purchasableConfiguration
                    ) { list, error -> c.resume(Pair(list, error)) }
                }
            val (activatedItemList, activatedException) = toValidReceiptWithException(
                subscriptionsStatusList,
                appKey,
                webSocket!!,
                storeCode
            )
            // As with activated purchases, the store's error is preferred over an id-resolution
            // error.
            callback?.onCallback(activatedItemList, if (null == subscriptionsStatusException) activatedException else subscriptionsStatusException)
        }
    }

    /**
     * Purchase by item sequence number.
     */
    fun requestPurchase(
        activity: Activity,
        itemSeq: Long,
        callback: GamebaseDataCallback<PurchasableReceipt>,
    ): Job {
        return AppScope.launchNamed("GamebaseToastIap.requestPurchase") {
            // Copied to a local so the value checked by validateState is the one used for the
            // purchase, even if initialize replaces the property meanwhile.
            val toastPurchasable = toastPurchasable
            val e: GamebaseException? = validateState(webSocket, toastPurchasable)
            if (isError(e)) {
                runOnUiThread { callback.onCallback(null, e) }
                return@launchNamed
            }

            // buildRequestJson runs here, so it reads the user and device data current at purchase
            // time.
            val (purchasable, error) = suspendPurchase(
                toastPurchasable!!,
                activity,
                storeCode,
                itemSeq,
                buildRequestJson()
            )
            // Purchase listeners hear only about purchases that returned a receipt; a failure with
            // no receipt reaches the callback alone.
            if (purchasable != null) {
                notifyPurchaseListeners(
                    mGBIapConfiguration.appKey,
                    storeCode,
                    itemSeq,
                    null,
                    null,
                    purchasable,
                    error
                )
            }

            runOnUiThread { callback.onCallback(purchasable, error) }
        }
    }

    /**
     * Lists all store items, inactive ones included, and notifies no listener.
     */
    fun requestItemListAtIAPConsole(activity: Activity, callback: GamebaseDataCallback<List<PurchasableItem>>): Job {
        return requestItemListPurchasableInternal(
            activity,
            webSocket,
            toastPurchasable,
            "requestItemListAtIAPConsole",
            RequestItemType.ALL,
            GamebaseDataCallback { itemList, e -> callback.onCallback(itemList, e) }
        )
    }

    /**
     * Purchase by gamebaseProductId. The server first maps the id to its market item id, and the
     * store is then asked to buy that item with the optional payload.
     */
    fun requestPurchase(
        activity: Activity,
        gamebaseProductId: String,
        payload: String?,
        callback: GamebaseDataCallback<PurchasableReceipt>,
    ): Job {
        return AppScope.launchNamed("GamebaseToastIap.requestPurchase") {
            val webSocket: GamebaseWebSocket? = webSocket
            val toastPurchasable: GamebaseToastPurchasable? = toastPurchasable
            val e: GamebaseException? = validateState(webSocket, toastPurchasable)
            if (isError(e)) {
                runOnUiThread { callback.onCallback(null, e) }
                return@launchNamed
            }

            val gbServerResponse = fetchServerProduct(webSocket!!, gamebaseProductId)
            if (gbServerResponse is Result2.Success) {
                // A null product or null ids throw at the !! below. The catch turns that, or any
                // other exception from the purchase, into code 4999, so listeners and the callback
                // still hear of the result.
                try {
                    val product = gbServerResponse.value!!
                    val (purchasable, error) = suspendPurchase(
                        toastPurchasable!!,
                        activity,
                        storeCode,
                        product.marketItemId!!,
                        product.gamebaseProductId!!,
                        buildRequestJson(),
                        payload
                    )
                    // Unlike the purchase by sequence number, listeners are notified here even
                    // when no receipt came back.
                    notifyPurchaseListeners(
                        mGBIapConfiguration.appKey,
                        storeCode,
                        null,
                        gamebaseProductId,
                        payload,
                        purchasable,
                        error
                    )
                    runOnUiThread { callback.onCallback(purchasable, error) }
                } catch (e: Exception) {
                    val errorWithException = GamebaseError.newError(
                        "com.pridalio.android.gamebase.toastiap.GamebaseToastIap",
                        4999,
                        e
                    )
                    notifyPurchaseListeners(
                        mGBIapConfiguration.appKey,
                        storeCode,
                        null,
                        gamebaseProductId,
                        payload,
                        null,
                        errorWithException
                    )
                    runOnUiThread { callback.onCallback(null, errorWithException) }
                }
            } else if (gbServerResponse is Result2.Failure) {
                // A failed server lookup goes straight to the callback without notifying purchase
                // listeners.
                runOnUiThread { callback.onCallback(null, gbServerResponse.value) }
            }
        }
    }

    fun requestActivatedPurchases(
        activity: Activity,
        purchasableConfiguration: PurchasableConfiguration,
        callback: GamebaseDataCallback<List<PurchasableReceipt>>,
    ) {
        // The wrapping callback moves the result to the UI thread through runOnUiThread, including
        // an early validation error.
        requestActivatedPurchasesInternal(
            mGBIapConfiguration.appKey,
            webSocket,
            toastPurchasable,
            activity,
            purchasableConfiguration,
            storeCode,
            "GamebaseToastIap.requestActivatedPurchases",
            GamebaseDataCallback { itemList, e ->
                runOnUiThread { callback.onCallback(itemList, e) }
            }
        )
    }

    /**
     * Store items are filtered to active ones. ItemListPurchasableListeners get the init settings
     * and the error before the caller's callback runs, both on the UI thread.
     */
    fun requestItemListPurchasable(
        activity: Activity,
        callback: GamebaseDataCallback<List<PurchasableItem>>,
    ): Job {
        return requestItemListPurchasableInternal(
            activity,
            webSocket,
            toastPurchasable,
            "requestItemListPurchasable",
            RequestItemType.ONLY_VALID,
            GamebaseDataCallback { itemList, e ->
                notifyInitListeners(mGBIapConfiguration.appKey, mGBIapConfiguration.toPurchaseInitSettings(), e)
                callback.onCallback(itemList, e)
            }
        )
    }

    fun requestItemListOfNotConsumed(
        activity: Activity,
        purchasableConfiguration: PurchasableConfiguration,
        callback: GamebaseDataCallback<List<PurchasableReceipt>>,
    ) {
        // Returns unconsumed receipts with their gamebaseProductId filled in; errors reach both
        // the query listeners and the callback.
        requestItemListOfNotConsumedInternal(
            mGBIapConfiguration.appKey,
            webSocket,
            toastPurchasable,
            activity,
            purchasableConfiguration,
            storeCode,
            "GamebaseToastIap.requestItemListOfNotConsumed",
            GamebaseDataCallback { itemList, e ->
                runOnUiThread { callback.onCallback(itemList, e) }
            }
        )
    }

    /**
     * Runs the unconsumed-purchase query with a default configuration, so its receipts are
     * reported to listeners again. Only success or failure is passed on, and the callback always
     * gets null data.
     */
    fun requestRetryTransaction(
        activity: Activity,
        callback: GamebaseDataCallback<PurchasableRetryTransactionResult>,
    ) {
        val appKey = mGBIapConfiguration.appKey
        val webSocket: GamebaseWebSocket? = webSocket
        val toastPurchasable: GamebaseToastPurchasable? = toastPurchasable
        val purchasableConfiguration: PurchasableConfiguration = PurchasableConfiguration.newBuilder().build()
        requestItemListOfNotConsumedInternal(
            appKey,
            webSocket,
            toastPurchasable,
            activity,
            purchasableConfiguration,
            storeCode,
            "GamebaseToastIap.requestRetryTransaction",
            GamebaseDataCallback { _, e ->
                if (ErrorChecker.isSuccess(e)) {
                    runOnUiThread { callback.onCallback(null, null) }
                } else {
                    runOnUiThread { callback.onCallback(null, e) }
                }
            }
        )
    }

    fun requestSubscriptionsStatus(
        activity: Activity,
        purchasableConfiguration: PurchasableConfiguration,
        callback: GamebaseDataCallback<List<PurchasableSubscriptionStatus>>,
    ) {
        // Subscription status with product ids resolved; the callback runs on the UI thread.
        requestSubscriptionsStatusInternal(
            mGBIapConfiguration.appKey,
            webSocket,
            toastPurchasable,
            activity,
            purchasableConfiguration,
            storeCode,
            "GamebaseToastIap.requestSubscriptionsStatus",
            GamebaseDataCallback { itemList, e ->
                runOnUiThread { callback.onCallback(itemList, e) }
            }
        )
    }

    /**
     * Listeners are dispatched by interface type, so one registration covers every listener
     * interface the object implements.
     */
    fun addListener(listener: PurchaseEventListener) {
        listeners.add(listener)
    }

    fun removeListener(listener: PurchaseEventListener) {
        listeners.remove(listener)
    }

    fun clearListeners() {
        listeners.clear()
    }

    /**
     * ONLY_VALID removes inactive store items before the join; ALL keeps them.
     */
    enum class RequestItemType {
        ONLY_VALID,
        ALL,
    }

    companion object {
        /**
         * A user counts as logged in when the user id is neither null nor blank; validateState and
         * onReceivedBroadcast both depend on this check.
         */
        private fun isLoggedIn(): Boolean {
            return !Gamebase.getUserID().isNullOrBlank()
        }

        /**
         * Handles an external broadcast about purchases. Without a logged-in user it only posts a
         * "purchaseUpdated" event with an empty payload to all handlers.
         */
        fun onReceivedBroadcast(context: Context?, intent: Intent?) {
            if (!isLoggedIn()) {
                val message = GamebaseEventMessage("purchaseUpdated", "")
                GamebaseEventHandlerManager.notifyAllHandlers(message)
                return
            }

            // Broadcasts that carry the purchase data are not handled here.
            if (intent?.hasExtra("INAPP_PURCHASE_DATA") == true) {
                return
            }

            Logger.d("GamebaseToastIap", "GamebaseToastIap.onReceivedBroadcast() : $intent")

            // The instance is found through GamebaseCoreProvider rather than a stored reference.
            // Nothing happens when there is no component or the component has no purchasable.
            val gamebaseToastIap = GamebaseCoreProvider.getInstance().purchaseComponent

            gamebaseToastIap?.toastPurchasable?.let {
                gamebaseToastIap.onReceivedBroadcast(it)
            }
        }
    }

    /**
     * Server product record used for the join and for id lookups; toString gives its JSON form.
     */
    data class GamebaseProduct(
        val marketItemId: String?,
        val gamebaseProductId: String?,
        val gamebaseProductName: String?,
        val isActive: Boolean
    ) : ValueObject() {
        override fun toString(): String = toJsonString()
    }

    data class GamebaseProductResponse(
        val product: GamebaseProduct?
    ) : ValueObject() {
        override fun toString(): String = toJsonString()

        companion object {
            @JvmStatic
            fun from(string: String?) = string?.let {
                try {
                    ValueObject.fromJson(string, GamebaseProductResponse::class.java)
                } catch (_: Exception) {
                    null
                }
            }
        }
    }

    /**
     * products holds the server list; invalidProducts is parsed from the same response.
     */
    data class GamebaseProductListResponse(
        val products: List<GamebaseProduct>?,
        val invalidProducts: List<GamebaseProduct>?
    ) : ValueObject() {
        override fun toString(): String = toJsonString()

        companion object {
            @JvmStatic
            fun from(string: String?) = string?.let {
                try {
                    ValueObject.fromJson(string, GamebaseProductListResponse::class.java)
                } catch (_: Exception) {
                    null
                }
            }
        }
    }
}
