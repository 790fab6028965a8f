package com.pridalio.android.gamebase

import android.app.Activity
import android.content.Context
import app.analytics2.AnalyticsController
import app.analytics2.Heartbeat
import app.analytics2.ImageNoticeRequester
import com.pridalio.android.gamebase.auth.data.AuthToken
import com.pridalio.android.gamebase.auth.ui.BanPopup
import com.pridalio.android.gamebase.auth.withdrawal.AuthWithdraw
import com.pridalio.android.gamebase.launching.data.LaunchingInfo
import com.pridalio.android.gamebase.observer.ObserverData
import com.pridalio.android.gamebase.terms.GamebaseTerms
import com.pridalio.android.gamebase.toastiap.GamebaseToastIap
import com.pridalio.android.gamebase.toastpush.GamebaseToastPush
import com.pridalio.android.gamebase.webview.WebViewController
import fenrolor.FenroLorClient
import java.lang.ref.WeakReference
import java.util.concurrent.CopyOnWriteArrayList
import launching.LaunchingInfoListener

/**
 * The core every part of the library reaches: the app's context, the parts the start creates and
 * the one flag that says the start has finished.
 */
class GamebaseCoreProvider private constructor() {
    /** The application context, set by the start. */
    var context: Context? = null
        internal set

    /** The stability report, created by the start. */
    internal var internalReport: GamebaseInternalReport? = null

    /** The analytics controller, created by the start. */
    internal var analyticsController: AnalyticsController? = null

    /** The logged-in user's heartbeat, created by the start. */
    internal var heartbeat: Heartbeat? = null

    /** The launching status of the launching information, which observers hear. */
    internal val launchingStatus = ObserverData("launching", 0)

    /** Whether reports take the zone from the system info rather than the last stored zone. */
    var isZoneTypeFromSystem: Boolean = false
        internal set

    @Volatile
    internal var initialized: Boolean = false

    private val gamebaseLanguage = GamebaseLanguage()

    private val clientSetting = ClientSetting()

    private var activityReference: WeakReference<Activity>? = null

    /** The game's activity that the last call brought; held weakly. */
    var activity: Activity?
        get() = activityReference?.get()
        set(value) {
            activityReference = value?.let { WeakReference(it) }
        }

    /** The configuration the start was given. */
    internal var configuration: GamebaseConfiguration? = null

    /** The launching information the start fetched. */
    @Volatile
    internal var launchingInfo: LaunchingInfo? = null

    /** Who hears each launching information the start fetches. */
    internal val launchingInfoListeners = CopyOnWriteArrayList<LaunchingInfoListener>()

    /** Push, created by the start when the launching information gives its app key. */
    internal var toastPush: GamebaseToastPush? = null

    /** In-app purchase, created by the start when the launching information gives its app key. */
    internal var purchaseComponent: GamebaseToastIap? = null

    /** The logged-in user's token, null when nobody is logged in. */
    @Volatile
    internal var authToken: AuthToken? = null

    /** The web view controller, created by the start. */
    internal var webViewController: WebViewController? = null

    /** The community and the customer-service page, created by the start. */
    internal var communityComponent: GamebaseCommunity? = null
    internal var contactComponent: GamebaseContact? = null
    /** The terms, created by the start. */
    internal var termsComponent: GamebaseTerms? = null
    /** Image notices, created by the start. */
    internal var imageNotice: ImageNoticeRequester? = null
    /** Withdrawal and account mapping, created by the start. */
    internal var authWithdraw: AuthWithdraw? = null
    internal var fenroLorClient: FenroLorClient? = null

    /** The popup a banned user's login shows. */
    internal val banPopup = BanPopup()

    fun isInitialized(): Boolean = initialized

    fun getAnalytics(): AnalyticsController? = analyticsController
    fun getWebViewController(): WebViewController? = webViewController
    internal fun getCommunity(): GamebaseCommunity? = communityComponent
    internal fun getContact(): GamebaseContact? = contactComponent
    fun getImageNotice(): ImageNoticeRequester? = imageNotice

    fun getLanguage(): GamebaseLanguage = gamebaseLanguage

    fun getClientSetting(): ClientSetting = clientSetting

    /** Marks a call the game makes into the library. */
    annotation class Exposed

    /** Markers of the game's calls: logged, and guarded by the start. */
    annotation class Logged
    annotation class Guarded

    companion object {
        private val instance = GamebaseCoreProvider()

        @JvmStatic
        fun getInstance(): GamebaseCoreProvider = instance
    }
}
