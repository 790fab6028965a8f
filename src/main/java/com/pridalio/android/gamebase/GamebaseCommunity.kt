/*
 * Opens a community web page in a popup and builds the URL for it. openCommunity raises an atomic
 * flag so only one popup can be pending or shown, suspends on requestCommunityURL, then hands the
 * URL to WebViewStaticWrapper and lowers the flag when the popup closes or a step fails.
 * requestCommunityURL either returns configuration.forcedURL as is, or obtains a short-term ticket
 * over the web socket when a user id is given and passes it to buildCommunityURL.
 * buildCommunityURL joins the base URL with configuration.additionalURL and adds device, ticket
 * and caller query parameters. The base URL comes only from onLaunchingInfoUpdate, so until
 * launching info arrives every non-forced request fails with error 6931. Popup size follows the
 * screen so the popup's long side is 1.85 times its short side.
 */
package com.pridalio.android.gamebase

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Color
import android.view.View
import android.webkit.WebView
import com.pridalio.android.gamebase.auth.ticket.requestTicket
import com.pridalio.android.gamebase.auth.ticket.data.ShortTermsTicketRequestInfo
import com.pridalio.android.gamebase.base.GamebaseError
import com.pridalio.android.gamebase.base.GamebaseException
import com.pridalio.android.gamebase.base.JsonUtil
import com.pridalio.android.gamebase.base.log.Logger
import com.pridalio.android.gamebase.community.CommunityConfiguration
import com.pridalio.android.gamebase.launching.data.LaunchingInfo
import com.pridalio.android.gamebase.util.runOnUiThread
import com.pridalio.android.gamebase.webview.BackPressAction
import com.pridalio.android.gamebase.webview.GamebasePopupWebView
import com.pridalio.android.gamebase.webview.WebViewPopupConfiguration
import com.pridalio.android.gamebase.webview.WebViewPopupFloatingCloseButtonPosition
import launching.LaunchingInfoListener
import org.json.JSONObject
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine
import util.ErrorChecker
import app.analytics2.encodeIfNeeded
import app.util2.AppScope
import display.ScreenUtils
import webutil.addQuery
import webutil.toQueryString

internal class GamebaseCommunity(
    private val mWebSocket: GamebaseWebSocket
) : LaunchingInfoListener {

    companion object {
        private const val TAG = "GamebaseCommunity"

        /**
         * Ratio of the popup's long side to its short side; it is also the screen aspect threshold
         * that decides whether the popup is fitted to the screen's width or to its height.
         */
        private const val COMMUNITY_MIN_SCALE_RATIO = 1.85f
        private const val COMMUNITY_SELECT_COMPARE_SCALE_RATIO = 0.5405405f // 1 / 1.85

        private const val REPORT_PREFIX = "GamebaseCommunity."
        private const val REQUEST_COMMUNITY_URL = REPORT_PREFIX + "requestCommunityURL"

        private const val REQUEST_COMMUNITY_URL_INTERNAL =
            REPORT_PREFIX + "requestCommunityURLInternal"

        private const val REQUEST_COMMUNITY_URL_REQUEST_TICKET_LENGTH = 10
        /**
         * Exceeding this length only reports an event; the URL is still delivered to the caller.
         */
        private const val REQUEST_COMMUNITY_URL_MAX_LENGTH = 7446
    }

    // Base community URL used when building the request URL
    private var communityUrl: String? = null

    // Whether the community web view popup is currently shown
    private val popupShown = AtomicBoolean(false)

    // Web view configuration
    private fun createWebViewConfiguration(): GamebaseWebViewConfiguration {
        return GamebaseWebViewConfiguration.newBuilder()
            .setStyle(GamebaseWebViewConfiguration.STYLE_POPUP)
            .setBackgroundColor(Color.WHITE)
            .setNavigationBarVisible(false)
            .build()
    }

    // popup configuration
    private fun createPopupConfiguration(
        activity: Activity,
        backgroundColor: Int
    ): WebViewPopupConfiguration {
        // calculatePopupSize works in pixels. Its result is converted to dp here, because the
        // popup builder takes dp.
        val sizePair = calculatePopupSize(ScreenUtils.getScreenSize(activity).let { it.x to it.y })
        val width = sizePair.first
        val height = sizePair.second

        return WebViewPopupConfiguration.newBuilder()
            .setCalcRule(1)
            .setWidthDp(ScreenUtils.toDp(width, activity))
            .setHeightDp(ScreenUtils.toDp(height, activity))
            .setDimmedBackgroundColor(backgroundColor)
            .enableFloatingCloseButton(true)
            .setFloatingCloseButtonImageResource(R.drawable.gamebase_community_close_button_image)
            .setFloatingCloseButtonPosition(WebViewPopupFloatingCloseButtonPosition.TOP_RIGHT)
            .setFloatingCloseButtonSizeDp(24)
            .setFloatingCloseButtonOffsetDp(8)
            .setWebViewListener(object : GamebasePopupWebView.WebViewListener {
                override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {}
                override fun onPageFinished(view: WebView?, url: String?) {}
                override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean = false

                // The page is reloaded so it renders again at the popup size recalculated for the
                // new orientation.
                override fun onOrientationChanged(view: WebView?, mode: Int) {
                    Logger.v(TAG, "onOrientationChanged($mode)")
                    view?.reload()
                }

                override fun calculatePopupSize(view: View?, rootView: View?): Pair<Int, Int>? {
                    // Both views are only checked for null; the new size comes from the activity's
                    // current screen size, not from these views.
                    view ?: return null
                    rootView ?: return null

                    val size = this@GamebaseCommunity.calculatePopupSize(ScreenUtils.getScreenSize(activity).let { it.x to it.y })
                    val popupWidth = size.first
                    val popupHeight = size.second
                    Logger.v(TAG, "re-calculated size: ($popupWidth, $popupHeight)")
                    return Pair(
                        ScreenUtils.toDp(popupWidth, activity),
                        ScreenUtils.toDp(popupHeight, activity)
                    )
                }
            })
            .build()
    }

    /**
     * Open Gamebase Community.
     * If a small amount of information is needed to process the request, a callback is used to deliver the result.
     * Activities are passed to WebView, so if a null is passed, the openCommunity method call will fail.
     *
     * @param activity        Activity for WebView popup
     * @param configuration   Configuration on community page
     * @param onCloseCallback Callback for this method result.
     */
    fun openCommunity(
        activity: Activity,
        userId: String? = null,
        configuration: CommunityConfiguration,
        onCloseCallback: GamebaseCallback,
    ) {
        // The whole open sequence runs in an AppScope coroutine, and every result for the caller
        // is posted through runOnUiThread.
        AppScope.launchNamed("$TAG.openCommunity") {
            // Ignore community action. The flag is raised here, so a second call made while the
            // URL is still requested is refused too; every failure path below lowers it again.
            if (!popupShown.compareAndSet(false, true)) {
                val errorMessage =
                    "Gamebase Community WebView is already shown. Try to make and show it again. The multiple web views are not allowed."
                Logger.w(TAG, "Close community view : $errorMessage")
                runOnUiThread {
                    // Error 6933 means a community popup is already pending or shown; the flag
                    // stays raised, because it belongs to that other call.
                    onCloseCallback.onCallback(
                        GamebaseError.newErrorWithAppendMessage(
                            GamebaseCommunity::class.java.name,
                            6933,
                            errorMessage
                        )
                    )
                }
                return@launchNamed
            }

            // suspendCoroutine turns the callback-based requestCommunityURL into a sequential
            // step, so the checks below run only after the URL or an error arrives.
            val (communityUrl, error) = suspendCoroutine<Pair<String?, GamebaseException?>> { cont ->
                requestCommunityURL(
                    userId,
                    configuration,
                    object : GamebaseDataCallback<String> {
                        override fun onCallback(data: String?, error: GamebaseException?) {
                            cont.resume(Pair(data, error))
                        }
                    }
                )
            }

            // error
            if (ErrorChecker.isError(error)) {
                // Lowering the flag on each early exit lets the next openCommunity call proceed;
                // leaving it raised would refuse every later call.
                popupShown.set(false)
                Logger.w(TAG, "Close community view : $error")
                runOnUiThread { onCloseCallback.onCallback(error) }
                return@launchNamed
            }
            // communityUrl is not valid
            if (communityUrl.isNullOrEmpty()) {
                val errorMessage = "Community URL is empty!"
                val error = GamebaseException(
                    GamebaseCommunity::class.java.name,
                    6931,
                    errorMessage
                )
                popupShown.set(false)
                Logger.w(TAG, "Close community view : $error")
                runOnUiThread { onCloseCallback.onCallback(error) }
                return@launchNamed
            }

            val webViewConfiguration = createWebViewConfiguration()
            val webViewPopupConfiguration =
                createPopupConfiguration(activity, configuration.backgroundColor)

            // Back press first goes back in the page history and closes the popup only when there
            // is nothing to go back to.
            val backPressAction = BackPressAction.GO_BACK_OR_CLOSE
            // This callback runs when the popup closes. It lowers the flag before notifying the
            // caller, so the caller may open the community again from inside its own callback.
            val callback = GamebaseCallback { exception ->
                popupShown.set(false)
                val closeMessage = if (exception == null) " : succeeded" else " : $exception"
                Logger.w(TAG, "Close community view$closeMessage")
                runOnUiThread { onCloseCallback.onCallback(exception) }
            }
            WebViewStaticWrapper.showWebView(
                activity,
                communityUrl,
                webViewConfiguration,
                webViewPopupConfiguration,
                backPressAction,
                callback,
                null,
                null,
            )
        }
    }

    /**
    * Request Gamebase Community URL.
    * Callback is used to deliver the result.
    *
    * @param configuration [CommunityConfiguration] Configuration of community page.
    * @param callback The result callback. It delivers Gamebase Community URL String.
    */
    fun requestCommunityURL(
        userId: String? = null,
        configuration: CommunityConfiguration,
        callback: GamebaseDataCallback<String>,
    ) {
        Logger.d(TAG, "requestCommunityURL($configuration)")

        AppScope.launchNamed(REQUEST_COMMUNITY_URL) {
            // A forced URL skips the ticket, the launching info base URL and all query parameters.
            // It is delivered directly from the coroutine, without runOnUiThread, unlike the other
            // paths.
            if (!configuration.forcedURL.isNullOrEmpty()) {
                callback.onCallback(configuration.forcedURL, null)
                return@launchNamed
            }

            val ticketRequestArguments = hashMapOf<String, String>()

            // Request community URL with a temporary ticket.
            if (!userId.isNullOrEmpty()) {
                val info = ShortTermsTicketRequestInfo(
                    userId,
                    "OpenCommunity",
                    REQUEST_COMMUNITY_URL_REQUEST_TICKET_LENGTH
                )

                // requestTicket returns a ticket and an error as a pair instead of using a
                // callback, so the ticket arrives before the URL is built.
                val (ticket, error) = requestTicket(mWebSocket, info)
                if (ErrorChecker.isError(error)) {
                    Logger.d(TAG, "Community URL error : $error")

                    // The ticket error is wrapped in error 6932 and delivered on the UI thread; no
                    // URL is built.
                    runOnUiThread {
                        callback.onCallback(
                            null,
                            GamebaseError.newError(
                                GamebaseCommunity::class.java.name,
                                6932,
                                error
                            )
                        )
                    }
                    return@launchNamed
                }

                ticketRequestArguments.run {
                    // A result without an error carries a ticket.
                    put("ticket", ticket!!)
                    put("purpose", "OpenCommunity")
                    put("userId", userId)
                }
            }

            // The first argument is the base URL field set by onLaunchingInfoUpdate; the lambda's
            // communityUrl parameter is the finished URL.
            buildCommunityURL(
                communityUrl,
                configuration,
                ticketRequestArguments
            ) { communityUrl, exception ->
                callback.onCallback(communityUrl, exception)
            }
        }
    }

    /**
     * Builds the final URL. Failures are reported before any coroutine starts, and success is
     * reported from a coroutine on the UI thread.
     */
    fun buildCommunityURL(
        communityUrl: String?,
        configuration: CommunityConfiguration,
        additionalParams: Map<String, String>,
        callback: GamebaseDataCallback<String>,
    ) {
        // For example, base B with additionalURL "/notice" gives "B/notice", and a null
        // additionalURL leaves B unchanged. A null base yields null whatever additionalURL is.
        val url = communityUrl?.let { base -> configuration.additionalURL?.let { base + it } ?: base }
        // This check fails when the base URL is missing, whatever additionalURL is. This error is
        // delivered on the caller's thread, while the success path is delivered on the UI thread.
        if (url.isNullOrEmpty()) {
            val errorMessage =
                "LaunchingInfo is null or the 'Community URL' is not set on Gamebase console."
            Logger.w(TAG, "Community URL error : $errorMessage")
            callback.onCallback(
                null,
                GamebaseError.newErrorWithAppendMessage(
                    GamebaseCommunity::class.java.name,
                    6931,
                    errorMessage
                )
            )
            return
        }

        AppScope.launchNamed(REQUEST_COMMUNITY_URL_INTERNAL) {
            val info = GamebaseSystemInfo.getInstance()
            // Later puts replace earlier keys. System values come first, then additionalParams
            // such as the ticket, then the caller's additionalParameters, so a caller key named
            // "ticket" would replace the ticket.
            val queryParameters = buildQueryParams(info, configuration).apply {
                putAll(additionalParams)
            }

            // Entries with an empty key are dropped; keys and values pass through encodeIfNeeded,
            // while additionalParams are added as they are.
            val extraParam = configuration.additionalParameters
                .filter { it.key.isNotEmpty() }
                .map { (key, value) -> key.encodeIfNeeded() to value.encodeIfNeeded() }

            queryParameters.putAll(extraParam)

            val finalUrl = url.addQuery(queryParameters.toQueryString())

            // The query carries the user ticket, so only the base URL is logged.
            Logger.d(TAG, "Community URL : $url")

            // The event carries only the length and the base URL, never the query.
            if (finalUrl.length > REQUEST_COMMUNITY_URL_MAX_LENGTH) {
                reportEvent(
                    REQUEST_COMMUNITY_URL_INTERNAL,
                    "Request URL is too long.",
                    null,
                    // The query carries the user's ticket, so only the base URL is reported.
                    JSONObject()
                        .put("URL", url)
                        .put("length", finalUrl.length)
                )
            }

            runOnUiThread { callback.onCallback(finalUrl, null) }
        }
    }

    override fun onLaunchingInfoUpdate(launchingInfo: LaunchingInfo) {
        // Each update replaces the base URL used by later requests; a null communityUrl makes
        // buildCommunityURL fail with 6931.
        communityUrl = launchingInfo.communityUrl
    }

    /**
     * Values pass through encodeIfNeeded before they go into the query. storeCode is left out when
     * it is null, and extraData is added, serialized to JSON, only when it is present and not
     * empty.
     */
    internal fun buildQueryParams(
        gamebaseSystemInfo: GamebaseSystemInfo,
        configuration: CommunityConfiguration? = null
    ): HashMap<String, String> {
        return hashMapOf<String, String>().apply {
            gamebaseSystemInfo.storeCode?.let { this["storeCode"] = it.encodeIfNeeded() }
            this["clientVersion"] = gamebaseSystemInfo.appVersion.toString().encodeIfNeeded()
            this["sdkVersion"] = gamebaseSystemInfo.sdkVersion.encodeIfNeeded()
            this["deviceModel"] = gamebaseSystemInfo.deviceModel.encodeIfNeeded()
            this["osVersion"] = gamebaseSystemInfo.osVersion.encodeIfNeeded()
            this["deviceCountryCode"] = gamebaseSystemInfo.countryCodeOfDevice.encodeIfNeeded()
            this["usimCountryCode"] = gamebaseSystemInfo.countryCodeOfUSIM.encodeIfNeeded()
            this["osCode"] =
                GamebaseSystemInfo.getInstance().osCodeForGamebaseServer.encodeIfNeeded()

            if (configuration != null && !configuration.extraData.isNullOrEmpty()) {
                this["extraData"] =
                    JsonUtil.toJSONString(configuration.extraData).encodeIfNeeded()
            }
        }
    }

    /**
     * Returns the popup size in pixels as 80 percent of the screen's fitting side, with the other
     * side derived through the 1.85 ratio. Equal width and height count as portrait.
     */
    internal fun calculatePopupSize(screenSize: Pair<Int, Int>): Pair<Float, Float> {
        val screenWidth = screenSize.first.toFloat()
        val screenHeight = screenSize.second.toFloat()
        val isLandscape = screenWidth > screenHeight

        var width: Float
        var height: Float

        if (isLandscape) {
            Logger.v(TAG, "Landscape mode")
            // Example: 1920x1080 has ratio 1.78, below 1.85, so width is 1536 and height is 1536 x
            // 0.5405 = 830.3.
            if ((screenWidth / screenHeight) < COMMUNITY_MIN_SCALE_RATIO) {
                Logger.v(TAG, "Case1. 가로모드(width가 더 길다) + 가로 비율이 짧음 : 가로 기준")
                width = screenWidth * 0.8f
                height = width * COMMUNITY_SELECT_COMPARE_SCALE_RATIO
            } else {
                // Example: 2400x1080 has ratio 2.22, so height is 864 and width is 864 x 1.85 =
                // 1598.4, still narrower than the screen.
                Logger.v(TAG, "Case2. 가로모드(width가 더 길다) + 세로 비율이 짧음 : 세로 기준")
                height = screenHeight * 0.8f
                width = height * COMMUNITY_MIN_SCALE_RATIO
            }
        } else {
            Logger.v(TAG, "Portrait mode")
            // Example: 1080x1920 has ratio 1.78, so height is 1536 and width is 830.3.
            if ((screenHeight / screenWidth) < COMMUNITY_MIN_SCALE_RATIO) {
                Logger.v(TAG, "Case3. 세로모드(height가 더 길다) + 세로 비율이 짧음 : 세로 기준")
                height = screenHeight * 0.8f
                width = height * COMMUNITY_SELECT_COMPARE_SCALE_RATIO
            } else {
                // Example: 1080x2400 has ratio 2.22, so width is 864 and height is 1598.4.
                Logger.v(TAG, "Case4. 세로모드(height가 더 길다) + 가로 비율이 짧음 : 가로 기준")
                width = screenWidth * 0.8f
                height = width * COMMUNITY_MIN_SCALE_RATIO
            }
        }

        Logger.v(
            TAG,
            "Community size : ($width / $screenWidth, $height / $screenHeight)"
        )

        // Callers convert these pixel values to dp before using them as popup dimensions.
        return Pair(width, height)
    }
}
