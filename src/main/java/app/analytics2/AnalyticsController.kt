/*
 * Sends game analytics (user data, level-ups and completed purchases) to a server over a
 * websocket, then passes each result to registered listeners. initialize must run first to set
 * baseInfo, and onLoggedIn then supplies the user id and token. Until both have happened, each
 * public send reports an error to its logging callback and returns without making a request.
 * userData is a shared cache: setGameUserData and setLevelUpData build it up, purchases read it,
 * and it is cleared when a different user logs in. Each server response goes first to a logging
 * callback and then to listeners of the matching type.
 */
package app.analytics2

import app.analytics.AnalyticsRequestBaseInfo
import app.analytics.CompletePurchaseRequest
import app.analytics.GameUserDataRequest
import app.analytics.LevelUpRequest
import protocol.ApiRequest
import protocol.ApiResponse
import protocol.ResponseCallback
import app.base.BaseController
import analyticsevent.AnalyticsEventListener
import analyticsevent.AnalyticsListener
import analyticsevent.ResetUserLevelListener
import analyticsevent.GameUserDataListener
import purchaseevent.PurchaseRequestListener
import analyticsevent.LevelUpListener
import analyticsevent.PurchaseCompleteListener
import launching.LaunchingInfoListener
import listener.ToastIapPurchaseListener
import listener.ToastIapReceiptListener
import protocol.Request
import com.pridalio.android.gamebase.GamebaseConfiguration
import com.pridalio.android.gamebase.GamebaseWebSocket
import com.pridalio.android.gamebase.analytics.data.GameUserData
import com.pridalio.android.gamebase.analytics.data.LevelUpData
import com.pridalio.android.gamebase.auth.data.AuthToken
import com.pridalio.android.gamebase.base.GamebaseError
import com.pridalio.android.gamebase.base.GamebaseException
import com.pridalio.android.gamebase.base.log.Logger
import com.pridalio.android.gamebase.base.purchase.PurchasableReceipt
import com.pridalio.android.gamebase.launching.data.LaunchingInfo
import java.util.concurrent.CopyOnWriteArraySet
import java.util.concurrent.atomic.AtomicBoolean

class AnalyticsController(private val gamebaseWebSocket: GamebaseWebSocket) : BaseController(), AnalyticsEventListener, ToastIapPurchaseListener, ToastIapReceiptListener, LaunchingInfoListener {
    /**
     * Copy-on-write set, so duplicate listeners are ignored and each dispatch iterates a snapshot.
     * A listener may therefore add or remove listeners during a callback.
     */
    private val listeners: MutableSet<AnalyticsListener> = CopyOnWriteArraySet()

    private val initialized = AtomicBoolean(false)
    private lateinit var baseInfo: AnalyticsRequestBaseInfo

    /**
     * Tells the merge helpers whether to create userData or update the existing object; onLoggedIn
     * clears it together with userData when the user changes.
     */
    private val userDataSet = AtomicBoolean(false)
    /**
     * Cached user state passed into every request this class builds; it can be read from outside,
     * but only this class writes it.
     */
    var userData: GameUserData? = null
        private set

    /**
     * Logging-only callbacks. They also receive the early errors raised before any request is
     * sent, and those early errors reach no listener.
     */
    val gameUserDataCallback: ResultCallback = GameUserDataResultLogger()
    val purchaseCallback: ResultCallback = PurchaseResultLogger()
    val levelUpCallback: ResultCallback = LevelUpResultLogger()

    fun addListener(listener: AnalyticsListener) {
        listeners.add(listener)
    }

    fun removeListener(listener: AnalyticsListener) {
        listeners.remove(listener)
    }

    fun clearListeners() {
        listeners.clear()
    }

    private fun dispatchGameUserData(userLevel: Int?, data: GameUserData?, error: GamebaseException?) {
        // A listener that implements several listener interfaces receives every event that matches
        // one of them; listeners of other types are skipped.
        listeners.filterIsInstance<GameUserDataListener>().forEach {
            it.onSetGameUserData(userLevel, data, error)
        }
    }

    private fun dispatchLevelUp(userLevel: Int?, data: LevelUpData?, error: GamebaseException?) {
        listeners.filterIsInstance<LevelUpListener>().forEach {
            it.onTraceLevelUp(userLevel, data, error)
        }
    }

    private fun dispatchPurchase(userLevel: Int?, paymentSeq: String, error: GamebaseException?) {
        listeners.filterIsInstance<PurchaseCompleteListener>().forEach {
            it.onPurchaseCompleted(userLevel, paymentSeq, error)
        }
    }

    private fun dispatchResetUserLevel(reason: String) {
        listeners.filterIsInstance<ResetUserLevelListener>().forEach {
            it.onResetUserLevel(reason)
        }
    }

    private fun dispatchIapReceipt(
        iapAppKey: String,
        storeCode: String,
        itemSeq: Long?,
        gamebaseProductId: String?,
        extraPurchaseInfo: String?,
        purchasableReceipt: PurchasableReceipt?,
        userLevel: Int?,
        error: GamebaseException?
    ) {
        listeners.filterIsInstance<PurchaseRequestListener>().forEach {
            it.onRequestPurchase(iapAppKey, storeCode, itemSeq, gamebaseProductId, extraPurchaseInfo, purchasableReceipt, userLevel, error)
        }
    }

    /**
     * The first call keeps the given object itself as the cache; later calls merge the new data
     * into the cached object through mergeWith.
     */
    private fun mergeUserData(data: GameUserData) {
        if (!userDataSet.getAndSet(true)) {
            userData = data
        } else {
            userData!!.mergeWith(data)
        }
    }

    /**
     * Only the level is touched: the first call creates a GameUserData holding just that level,
     * and later calls overwrite the cached level. For example, a cached level of 4 and a level-up
     * to 5 leave level 5 with the other fields kept.
     */
    private fun updateLevelUp(data: LevelUpData) {
        if (!userDataSet.getAndSet(true)) {
            userData = GameUserData(data.userLevel)
        } else {
            userData!!.userLevel = data.userLevel
        }
    }

    /**
     * Wraps the caller's callback in a forwarding one, so the websocket is handed a new callback
     * object for each request.
     */
    private fun sendRequest(request: ApiRequest, callback: ResponseCallback) {
        gamebaseWebSocket.request(request, object : ResponseCallback {
            override fun onResponse(webSocket: Request, response: ApiResponse?, error: GamebaseException?) {
                callback.onResponse(webSocket, response, error)
            }
        })
    }


    fun setGameUserData(userData: GameUserData) {
        Logger.d("GamebaseAnalytics", "setGameUserData called.")

        // The initialized check has to come first, because baseInfo is lateinit and reading it
        // before initialize would throw.
        if (!initialized.get()) {
            gameUserDataCallback.onResult(null, GamebaseError.newError("com.pridalio.android.gamebase.GamebaseAnalytics", 1))
            return
        } else if (baseInfo.userId == null) {
            gameUserDataCallback.onResult(null, GamebaseError.newError("com.pridalio.android.gamebase.GamebaseAnalytics", 2))
            return
        }

        // Merged before sending, so the request carries the combined cache rather than only the
        // new fields. The cache keeps the merge even if the request fails.
        mergeUserData(userData)

        sendRequest(
            GameUserDataRequest(this.userData!!, baseInfo),
            object : ResultCallback() {
                override fun onResult(response: ApiResponse?, error: GamebaseException?) {
                    gameUserDataCallback.onResult(response, error)
                    // Reads the cache when the response arrives, so if onLoggedIn reset it in the
                    // meantime, listeners get a null level and null data.
                    dispatchGameUserData(this@AnalyticsController.userData?.userLevel, this@AnalyticsController.userData, error)
                }
            }
        )

    }

    fun setLevelUpData(levelUpData: LevelUpData) {
        Logger.d("GamebaseAnalytics", "setLevelUpData called.")

        if (!initialized.get()) {
            levelUpCallback.onResult(null, GamebaseError.newError("com.pridalio.android.gamebase.GamebaseAnalytics", 1))
            return
        } else if (baseInfo.userId == null) {
            levelUpCallback.onResult(null, GamebaseError.newError("com.pridalio.android.gamebase.GamebaseAnalytics", 2))
            return
        }

        // After updateLevelUp, userData is non-null, which the !! in the request below relies on.
        updateLevelUp(levelUpData)

        sendRequest(
            LevelUpRequest(levelUpData, userData!!, baseInfo),
            object : ResultCallback() {
                override fun onResult(response: ApiResponse?, error: GamebaseException?) {
                    levelUpCallback.onResult(response, error)
                    // Listeners get the level-up data passed in, along with the level read from
                    // the cache when the response arrives.
                    dispatchLevelUp(userData?.userLevel, levelUpData, error)
                }
            }
        )
    }

    fun completePurchase(storeCode: String, paymentSeq: String) {
        Logger.d("GamebaseAnalytics", "completePurchase called.($storeCode)")

        if (!initialized.get()) {
            purchaseCallback.onResult(null, GamebaseError.newError("com.pridalio.android.gamebase.GamebaseAnalytics", 1))
            return
        } else if (baseInfo.userId == null) {
            purchaseCallback.onResult(null, GamebaseError.newError("com.pridalio.android.gamebase.GamebaseAnalytics", 2))
            return
        }

        // userData may be null here; purchases read the cache but never change it.
        sendRequest(
            CompletePurchaseRequest(paymentSeq, userData, baseInfo),
            object : ResultCallback() {
                override fun onResult(response: ApiResponse?, error: GamebaseException?) {
                    purchaseCallback.onResult(response, error)
                    dispatchPurchase(userData?.userLevel, paymentSeq, error)
                }
            }
        )
    }

    fun initialize(configuration: GamebaseConfiguration) {
        val appId = configuration.appId
        val appVersion = configuration.appVersion
        val serverApiVersion = configuration.serverApiVersion

        // A repeat call is allowed: it only logs, then still builds a new baseInfo from the
        // configuration.
        if (!initialized.compareAndSet(false, true)) {
            Logger.d("GamebaseAnalytics", "GamebaseAnalytics was already initialized. Initialize again.")
        }

        baseInfo = AnalyticsRequestBaseInfo(appId, appVersion, serverApiVersion)
    }

    override fun onLoggedIn(authToken: AuthToken, idPCode: String?, thirdIdPCode: String?) {
        // Logins before initialize are ignored, so that user stays unknown to this class until the
        // next login.
        if (!initialized.get()) {
            return
        }

        val userId = baseInfo.userId
        // With no earlier user, such as on a first login, the cache is kept. Only a switch from
        // one non-empty id to a different one clears it.
        if (userId == null || userId.isEmpty()) {
            // no op
        } else if (authToken.userId != baseInfo.userId) {
            userData = null
            userDataSet.set(false)

            // The reason has the form "new != old"; for example, user A being replaced by B gives
            // "B != A".
            dispatchResetUserLevel(authToken.userId + " != " + baseInfo.userId)
        }

        // These fields are overwritten on every login, including a repeat login by the same user
        // with a fresh token.
        baseInfo.userId = authToken.userId
        baseInfo.accessToken = authToken.accessToken
        baseInfo.idPCode = idPCode
        baseInfo.thirdIdPCode = thirdIdPCode
    }

    override fun onPurchase(
        iapAppKey: String,
        storeCode: String,
        itemSeq: Long?,
        gamebaseProductId: String?,
        extraPurchaseInfo: String?,
        purchasableReceipt: PurchasableReceipt?,
        exception: GamebaseException?,
    ) {
        // Listeners hear about every purchase attempt, failed or not, together with the cached
        // level.
        dispatchIapReceipt(iapAppKey, storeCode, itemSeq, gamebaseProductId, extraPurchaseInfo, purchasableReceipt, userData?.userLevel, exception)

        // Only a purchase that succeeded and has a receipt is reported to the server, whereas
        // onReceipt always reports.
        if (purchasableReceipt != null && exception == null) {
            completePurchase(storeCode, purchasableReceipt.paymentSeq)
        }
    }

    override fun onReceipt(storeCode: String, purchasableReceipt: PurchasableReceipt) {
        completePurchase(storeCode, purchasableReceipt.paymentSeq)
    }

    override fun onLaunchingInfoUpdate(launchingInfo: LaunchingInfo) {

    }

    /**
     * Adapts ResponseCallback to a two-argument onResult that drops the Request.
     */
    abstract class ResultCallback : ResponseCallback {
        override fun onResponse(webSocket: Request, response: ApiResponse?, error: GamebaseException?) {
            onResult(response, error)
        }

        abstract fun onResult(response: ApiResponse?, error: GamebaseException?)
    }

    class PurchaseResultLogger : ResultCallback() {
        fun logFailure(response: ApiResponse?, error: GamebaseException?) {
            // The error and the unsuccessful response are checked separately, so one result can
            // log both.
            if (error != null) {
                Logger.w("GamebaseAnalytics", "RequestCompleteSendPurchaseComplete is failed.")
                Logger.w("GamebaseAnalytics", error.toString())
            }

            if (response != null && !response.isSuccessful) {
                Logger.w("GamebaseAnalytics", "RequestCompleteSendPurchaseComplete is failed.")
                Logger.w("GamebaseAnalytics", response.errorMessage())
            }
        }

        override fun onResult(result: ApiResponse?, error: GamebaseException?) {
            logFailure(result, error)
        }
    }

    class GameUserDataResultLogger : ResultCallback() {
        /**
         * Makes the same two checks as the purchase logger, written inline.
         */
        override fun onResult(result: ApiResponse?, error: GamebaseException?) {
            if (error != null) {
                Logger.w("GamebaseAnalytics", "RequestCompleteSetGameUserData is failed.")
                Logger.w("GamebaseAnalytics", error.toString())
            }

            if (result != null && !result.isSuccessful) {
                Logger.w("GamebaseAnalytics", "RequestCompleteSetGameUserData is failed.")
                Logger.w("GamebaseAnalytics", result.errorMessage())
            }
        }
    }

    class LevelUpResultLogger : ResultCallback() {
        override fun onResult(response: ApiResponse?, error: GamebaseException?) {
            logFailure(response, error)
        }

        fun logFailure(response: ApiResponse?, error: GamebaseException?) {
            if (error != null) {
                Logger.w("GamebaseAnalytics", "RequestCompleteSetLevelUpData is failed.")
                Logger.w("GamebaseAnalytics", error.toString())
            }

            if (response != null && !response.isSuccessful) {
                Logger.w("GamebaseAnalytics", "RequestCompleteSetLevelUpData is failed.")
                Logger.w("GamebaseAnalytics", response.errorMessage())
            }
        }
    }
}
