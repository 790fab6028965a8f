/*
 * Manages the user's agreement to terms: it shows a terms web view, reads the agreement that the
 * page sends back through a custom-scheme redirect, and sends it to the server over the web socket
 * or keeps it in preferences until a user ID exists. Launching info supplies termsUrl and
 * showTermsFlag, which showTermsView checks before it opens the view. The redirect handler calls
 * saveTerms, which either stores the agreement or calls requestUpdateTerms. Requests run in
 * AppScope coroutines that wrap web-socket callbacks with suspendCoroutine, and the two callback
 * classes resume those coroutines with an error or a result. State lives in atomic fields and a
 * copy-on-write listener set because callbacks and coroutines both touch it.
 */
package com.pridalio.android.gamebase.terms

import android.app.Activity
import android.graphics.Color
import auth.AuthTokenListener
import com.pridalio.android.gamebase.Gamebase
import com.pridalio.android.gamebase.GamebaseCallback
import com.pridalio.android.gamebase.GamebaseDataCallback
import com.pridalio.android.gamebase.GamebaseWebSocket
import com.pridalio.android.gamebase.GamebaseWebViewConfiguration
import com.pridalio.android.gamebase.WebViewStaticWrapper
import com.pridalio.android.gamebase.auth.data.AuthToken
import com.pridalio.android.gamebase.base.GamebaseError
import com.pridalio.android.gamebase.base.GamebaseException
import com.pridalio.android.gamebase.base.PreferencesUtil
import com.pridalio.android.gamebase.base.data.GamebaseDataContainer
import com.pridalio.android.gamebase.base.log.Logger
import com.pridalio.android.gamebase.base.push.PushConfiguration
import com.pridalio.android.gamebase.launching.data.LaunchingInfo
import com.pridalio.android.gamebase.terms.data.GamebaseQueryTermsResult
import com.pridalio.android.gamebase.terms.data.GamebaseTermsContent
import com.pridalio.android.gamebase.webview.BackPressAction
import com.pridalio.android.gamebase.webview.WebViewPopupConfiguration
import app.util2.AppScope
import app.util2.Result2
import util.ErrorChecker
import launching.LaunchingInfoListener
import listener.ApiListener
import app.callback.ApiResultListener
import org.json.JSONArray
import org.json.JSONObject
import requests.QueryTermsRequest
import requests.UpdateTermsRequest
import util.decode
import java.net.URI
import java.util.concurrent.CopyOnWriteArraySet
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference
import kotlin.coroutines.suspendCoroutine

/**
 * Holds terms state shared by the agreement flow. Agreements made before login are stored in
 * preferences and sent by onAuthTokenUpdate once a user ID exists.
 */
internal class GamebaseTerms constructor(
    private val webSocket: GamebaseWebSocket,
    termsSeq: Int? = null,
    termsVersion: String? = null,
    termsUpdatePayload: String? = null
) : AuthTokenListener(),
    LaunchingInfoListener {
    /**
     * URL of the terms page, taken from launching info; showTermsView refuses to open when it is
     * null or empty.
     */
    private val termsUrl = AtomicReference<String?>()
    /**
     * Sequence of the pending agreement; -1 means none, and it goes back to -1 after a successful
     * update.
     */
    private val termsSeq = AtomicReference(-1)
    private val termsVersion = AtomicReference<String?>()
    /**
     * JSON text of an agreement the server has not yet accepted; while it is non-null,
     * onAuthTokenUpdate sends it again.
     */
    private val termsUpdatePayload = AtomicReference<String?>()
    private val listeners = CopyOnWriteArraySet<ApiListener?>()
    /**
     * True only when the object was built with a stored payload; a failed update then clears the
     * stored keys and notifies listeners.
     */
    private val updatePending = AtomicBoolean(false)
    /**
     * Whether the terms view must be shown; launching info and the redirect result set it, and a
     * successful save by a logged-in user clears it.
     */
    private val showTermsFlag = AtomicBoolean(false)
    /**
     * Blocks a second terms view; it is set before showWebView and cleared in
     * onWebViewClosedWithError.
     */
    private val termsViewShown = AtomicBoolean(false)
    /**
     * Set while an updateTerms call waits for its result, so an overlapping call fails with error
     * 6924.
     */
    private val updateInProgress = AtomicBoolean(false)

    /**
     * Null constructor arguments keep the defaults, so an object built without restored values has
     * sequence -1 and no pending payload.
     */
    init {
        termsSeq?.let {
            this.termsSeq.set(it)
        }
        termsVersion?.let {
            this.termsVersion.set(it)
        }
        termsUpdatePayload?.let {
            this.termsUpdatePayload.set(it)
            updatePending.set(true)
        }
    }

    override fun onAuthTokenUpdate(
        newAuthToken: AuthToken,
        existAuthToken: String?,
        existIdPType: String?
    ) {
        // Sends a stored agreement only once a user ID exists; with a null payload or an empty ID
        // this token update is ignored.
        val payload = termsUpdatePayload.get()
        if (payload != null && !newAuthToken.userId.isNullOrEmpty()) {
            AppScope.launchNamed("onAuthTokenUpdate()") {
                val termsContents = JSONObject(payload)
                // Uses the stored sequence, so a payload restored through the constructor is sent
                // with the sequence that was restored with it.
                requestUpdateTerms(
                    webSocket,
                    termsSeq.get(),
                    newAuthToken.userId,
                    termsContents
                )
            }
        }
    }

    /**
     * Each launching update overwrites the flag, including any value set earlier from a redirect
     * result.
     */
    override fun onLaunchingInfoUpdate(launchingInfo: LaunchingInfo) {
        termsUrl.set(launchingInfo.termsUrl)
        showTermsFlag.set(launchingInfo.showTermsFlag)
    }

    fun addListener(listener: ApiListener) {
        listeners.add(listener)
    }

    fun removeListener(listener: ApiListener) {
        listeners.remove(listener)
    }

    fun clearListeners() {
        listeners.clear()
    }

    fun isTermsViewShown(): Boolean {
        return termsViewShown.get()
    }

    /**
     * Reflects only showTermsFlag; the forceShow option of showTermsView is not considered here.
     */
    fun isTermsUpdateRequired(): Boolean = showTermsFlag.get()

    /**
     * 약관 동의 결과를 [ApiResultListener]를 구현한 리스너에 전달한다.
     *
     * @param   e 요청작업 수행 중 발생한 예외
     */
    private fun notifyListeners(
        resultCode: Int,
        resultContents: JSONObject?,
        e: GamebaseException
    ) {
        // A missing version is passed as an empty string, and listeners that are not
        // ApiResultListener receive nothing.
        val termsVersion = termsVersion.get() ?: ""
        listeners.filterIsInstance<ApiResultListener>().forEach {
            it.onResult(
                resultCode,
                termsVersion,
                resultContents,
                e
            )
        }
    }

    fun requestUpdateTerms(
        webSocket: GamebaseWebSocket,
        termsSeq: Int,
        userId: String,
        payload: JSONObject,
        callback: GamebaseCallback? = null
    ) {
        // The request runs in its own coroutine, so this returns at once and callback fires later.
        AppScope.launchNamed("requestUpdateTerms()") {
            val e = suspendUpdateTerms(
                webSocket,
                termsSeq,
                userId,
                payload
            )
            // The caller's callback runs before the local state below is updated.
            callback?.onCallback(e)
            // On success the pending agreement is dropped from memory and preferences, so
            // onAuthTokenUpdate will not send it again; terms_version is kept.
            if (ErrorChecker.isSuccess(e)) {
                PreferencesUtil.remove("terms_sequence")
                PreferencesUtil.remove("terms_update_payload")
                termsUpdatePayload.set(null)
                this@GamebaseTerms.termsSeq.set(-1)
            } else if (updatePending.get()) {
                // 저장해 둔 약관 동의 정보를 지우고 실패 결과를 리스너에 전달한다.
                PreferencesUtil.remove("terms_sequence")
                PreferencesUtil.remove("terms_version")
                PreferencesUtil.remove("terms_update_payload")
                updatePending.set(false)
                // Reached only for a restored agreement; a failure from a fresh saveTerms call is
                // reported to its callback alone.
                notifyListeners(termsSeq, payload, e!!)
            }
        }
    }

    /**
     * Suspends until GamebaseTermsUpdateCallback resumes it, with null on success or the failure
     * as an exception; nothing is thrown to the caller.
     */
    suspend fun suspendUpdateTerms(
        webSocket: GamebaseWebSocket,
        termsSeq: Int,
        userId: String,
        data: JSONObject,
    ): GamebaseException? = suspendCoroutine { continuation ->
        Logger.v("GamebaseTerms", "suspendUpdateTermsRequest($userId, $data)")
        val request = UpdateTermsRequest(
            termsSeq,
            userId,
            data
        )
        webSocket.request(
            request,
            GamebaseTermsUpdateCallback(
                continuation,
                request
            )
        )
    }

    /**
     * Records the agreement in memory first, then either keeps it for a later login or sends it
     * now. For example, with no user ID the three preference keys are written and callback gets
     * null at once, as if the save had succeeded, and the server update waits for
     * onAuthTokenUpdate.
     */
    fun saveTerms(
        termsSeq: Int,
        termsVersion: String,
        termsContents: JSONObject,
        callback: GamebaseCallback?
    ) {
        this.termsSeq.set(termsSeq)
        this.termsVersion.set(termsVersion)
        termsUpdatePayload.set(termsContents.toString())
        if (Gamebase.getUserID().isNullOrEmpty()) {
            PreferencesUtil.putInt(
                "terms_sequence",
                this.termsSeq.get()
            )
            PreferencesUtil.putString(
                "terms_version",
                this.termsVersion.get()
            )
            PreferencesUtil.putString(
                "terms_update_payload",
                termsUpdatePayload.get()
            )
            callback?.also { it.onCallback(null) }
        } else {
            // With a user ID, the result goes through onSaveTermsUpdateResult before it reaches
            // callback.
            requestUpdateTerms(
                webSocket,
                termsSeq,
                Gamebase.getUserID().orEmpty(),
                termsContents
            ) { e -> onSaveTermsUpdateResult(this, callback, e) }
        }
    }

    /**
     * 약관동의 API 결과 콜백 함수
     *
     * @param   e 요청 작업 수행 결과
     */
    private fun onSaveTermsUpdateResult(
        terms: GamebaseTerms,
        callback: GamebaseCallback?,
        e: GamebaseException?
    ) {
        // A successful send means the terms are agreed, so the view is no longer required and the
        // version is kept in preferences.
        if (ErrorChecker.isSuccess(e)) {
            terms.showTermsFlag.set(false)
            PreferencesUtil.putString("terms_version", terms.termsVersion.get())
        }
        callback?.also { it.onCallback(e) }
    }

    fun updateTerms(
        termsSeq: Int,
        termsVersion: String,
        contentList: List<GamebaseTermsContent>,
        callback: GamebaseCallback?
    ) {
        // For example, a second call that arrives while the first is still waiting finds the flag
        // set and gets error 6924 without changing the flag.
        if (!updateInProgress.get()) {
            updateInProgress.set(true)
            // Builds {"contents":[{"termsContentSeq":…,"agreed":…}]}; if building fails, an empty
            // array is sent instead.
            val contentArray = try {
                JSONArray().apply {
                    for (content in contentList) {
                        put(JSONObject().apply {
                            put("termsContentSeq", content.termsContentSeq)
                            put("agreed", content.agreed)
                        })
                    }
                }
            } catch (ignored: Exception) {
                JSONArray()
            }
            val termsContents = JSONObject().apply {
                put("contents", contentArray)
            }
            // The flag is released in onUpdateTermsResult, so it stays set until saveTerms reports
            // a result.
            saveTerms(
                termsSeq,
                termsVersion,
                termsContents
            ) { onUpdateTermsResult(this, callback, it) }
        } else {
            callback?.also {
                it.onCallback(
                    GamebaseError.newError(
                        GamebaseTerms::class.java.canonicalName, 6924
                    )
                )
            }
        }
    }

    /**
     * 약관동의 결과 콜백 함수
     *
     * @param   e 요청 작업 수행 결과
     */
    private fun onUpdateTermsResult(
        terms: GamebaseTerms,
        callback: GamebaseCallback?,
        e: GamebaseException?
    ) {
        // Cleared before the callback runs, so the callback itself can start another update.
        terms.updateInProgress.set(false)
        callback?.onCallback(e)
    }

    fun queryTerms(
        callback: GamebaseDataCallback<GamebaseQueryTermsResult?>?
    ) {
        // The current user ID may be null; it is passed to QueryTermsRequest unchanged.
        AppScope.launchNamed("suspendQueryTermsRequest()") {
            when (val result = suspendQueryTerms(
                webSocket,
                Gamebase.getUserID()
            )) {
                is Result2.Success -> {
                    val result = result.value
                    Logger.v(
                        "GamebaseTerms",
                        "suspendQueryTermsRequest() response : $result"
                    )
                    // GamebaseTermsQueryCallback has checked that the response has a "terms" key.
                    val terms = JSONObject(result.toString()).getString("terms")
                    Logger.v("GamebaseTerms", "terms : $terms")
                    // Only the value of the terms key goes to GamebaseQueryTermsResult.from; with
                    // a null callback the result is dropped.
                    callback?.also {
                        it.onCallback(
                            GamebaseQueryTermsResult.from(terms),
                            null
                        )
                    }
                }
                is Result2.Failure -> {
                    val error = result.value
                    callback?.also {
                        it.onCallback(
                            null,
                            error
                        )
                    }
                }
            }
        }
    }

    /**
     * Resumes with Success holding the whole response text, already checked for a terms key, or
     * with Failure holding the error.
     */
    suspend fun suspendQueryTerms(
        webSocket: GamebaseWebSocket,
        userId: String?,
    ): Result2<GamebaseException, String> = suspendCoroutine { continuation ->
        Logger.v("GamebaseTerms", "suspendQueryTermsRequest()")
        val request = QueryTermsRequest(userId)
        webSocket.request(
            request,
            GamebaseTermsQueryCallback(
                continuation,
                request
            )
        )
    }

    /**
     * The checks run in this order: no need to show, missing URL (error 2001), view already open
     * (error 6925); each one ends the call after at most one callback.
     */
    fun showTermsView(
        activity: Activity,
        configuration: GamebaseTermsConfiguration?,
        callback: GamebaseDataCallback<GamebaseDataContainer?>?
    ) {
        Logger.d("GamebaseTerms", "showTermsView")
        // When neither the flag nor forceShow is set, the caller gets a container with
        // isTermsUIOpened false and no error.
        if (!shouldShow(
                showTermsFlag.get(),
                configuration != null && configuration.isForceShow
            )
        ) {
            Logger.d(
                "GamebaseTerms",
                "Close terms view. Already agreed."
            )
            callback?.also {
                it.onCallback(
                    createTermsContainer(false),
                    null
                )
            }
            return
        }

        if (termsUrl.get().isNullOrEmpty()) {
            val append = "'showTermsFlag' is false or\n" +
                    "'launchingInfo' is null or\n" +
                    "the 'termsUrl' is not exist in 'launching.app.termsService'."
            Logger.w("GamebaseTerms", "Terms URL error : $append")
            callback?.also {
                it.onCallback(
                    null,
                    GamebaseError.newErrorWithAppendMessage(
                        GamebaseTerms::class.java.canonicalName, 2001, append
                    )
                )
            }
            return
        }
        if (termsViewShown.get()) {
            val append = "Gamebase Terms WebView is already shown. Try to make and show it again." +
                    " The multiple web views are not allowed."
            Logger.w("GamebaseTerms", "Close terms view : $append")
            callback?.also {
                it.onCallback(
                    null,
                    GamebaseError.newErrorWithAppendMessage(
                        GamebaseTerms::class.java.canonicalName, 6925, append
                    )
                )
            }
            return
        }
        // Set before the web view opens, so a call that arrives in the meantime gets 6925.
        termsViewShown.set(true)
        val popupConf = WebViewPopupConfiguration.newBuilder()
            .setCalcRule(1)
            .setWidthDp(340)
            .setHeightDp(286)
            .build()
        val webViewConf =
            GamebaseWebViewConfiguration.newBuilder().setStyle(1)
                .setBackgroundColor(Color.TRANSPARENT)
                .setNavigationBarVisible(false)
                .enableFixedFontSize(configuration?.isFixedFontSize ?: false)
                .enableAutoCloseByCustomScheme(false)
                .build()
        WebViewStaticWrapper.showWebView(
            activity,
            termsUrl.get()!!,
            webViewConf,
            popupConf,
            BackPressAction.IGNORE,
            { e -> onWebViewClosedWithError(callback, this, e) },
            listOf("gamebase://"),
            { url, e ->
                onWebViewRedirect(
                    "gamebase://termsclose",
                    this,
                    callback,
                    activity,
                    url,
                    e
                )
            }
        )
    }

    /**
     * Passes only a real error to callback, but always clears termsViewShown so that the view can
     * be shown again.
     */
    private fun onWebViewClosedWithError(
        callback: GamebaseDataCallback<GamebaseDataContainer?>?,
        terms: GamebaseTerms,
        e: GamebaseException?
    ) {
        if (ErrorChecker.isError(e)) {
            callback?.also { it.onCallback(null, e) }
        }
        terms.termsViewShown.set(false)
    }

    private fun onWebViewRedirect(
        schemeAgreedTerms: String,
        terms: GamebaseTerms,
        callback: GamebaseDataCallback<GamebaseDataContainer?>?,
        activity: Activity,
        targetUrl: String?,
        e: GamebaseException?
    ) {
        // A failed redirect, an empty URL, or a URL with another scheme or path is ignored.
        if (ErrorChecker.isSuccess(e) && !targetUrl.isNullOrEmpty()) {
            if (targetUrl.startsWith(schemeAgreedTerms)) {
                try {
                    // For example, termsclose?termsseq=3&termsversion=1.0 becomes the pairs
                    // (termsseq,3) and (termsversion,1.0); a URL without a query or a pair without
                    // '=' throws, and the catch below drops the whole redirect.
                    val params =
                        URI(targetUrl).query.split("&")
                            .map { pair ->
                                pair.split("=").let {
                                    val key = it[0]
                                    val value = it[1]
                                    key to value
                                }
                            }
                    val agreePush = params.firstOrNull { it.first == "agreepush" }?.second
                    val showTermsFlag = params.firstOrNull { it.first == "showtermsflag" }?.second
                    // A missing termsseq becomes -1 and a missing termsversion an empty string; a
                    // non-numeric termsseq throws and ends handling.
                    val termsSequence = params.firstOrNull { it.first == "termsseq" }?.second?.toInt() ?: -1
                    val termsVersion = params.firstOrNull { it.first == "termsversion" }?.second ?: ""
                    // The queryterms value goes through decode; when it is absent, the contents
                    // are an empty JSON object.
                    val queryTerms = run {
                        params.firstOrNull { it.first == "queryterms" }?.second?.let {
                            decode(it)
                        } ?: JSONObject().toString()
                    }

                    val termsContents = JSONObject(queryTerms)

                    Logger.v("GamebaseTerms", "agreePush : $agreePush")
                    Logger.v("GamebaseTerms", "showTermsFlag : $showTermsFlag")
                    Logger.v("GamebaseTerms", "termsSeq : $termsSequence")
                    Logger.v("GamebaseTerms", "termsVersion : $termsVersion")
                    Logger.v("GamebaseTerms", "queryTerms : $queryTerms")
                    Logger.v("GamebaseTerms", "contents : $termsContents")

                    // The view stays open until the save reports success in onAgreeTermsResult.
                    terms.saveTerms(
                        termsSequence,
                        termsVersion,
                        termsContents
                    ) {
                        onAgreeTermsResult(
                            showTermsFlag,
                            terms,
                            agreePush,
                            callback,
                            activity,
                            it
                        )
                    }
                } catch (ignored: Exception) {
                    // url이 규칙을 지키지 않았으면 return.
                }
            }
        }
    }

    /**
     * 약관동의 결과 콜백 함수
     *
     * @param   showTermsFlag   약관 보기 가능 여부
     * @param   pushCount   푸시 동의 여부
     * @param   e   요청 작업 수행 결과
     */
    private fun onAgreeTermsResult(
        showTermsFlag: String?,
        terms: GamebaseTerms,
        pushCount: String?,
        callback: GamebaseDataCallback<GamebaseDataContainer?>?,
        activity: Activity,
        e: GamebaseException?
    ) {
        // On failure nothing reaches callback and the web view stays open.
        if (ErrorChecker.isSuccess(e)) {
            // Any other value, including a missing one, leaves showTermsFlag unchanged.
            if ("true" == showTermsFlag) {
                terms.showTermsFlag.set(true)
            } else if ("false" == showTermsFlag) {
                terms.showTermsFlag.set(false)
            }

            val termsContainer = createTermsContainer(true, pushCount)
            Logger.v("GamebaseTerms", "GamebaseDataContainer : $termsContainer")
            callback?.also { it.onCallback(termsContainer, null) }

            // The result is delivered before the view is closed.
            WebViewStaticWrapper.closeWebView(activity)
        }
    }

    /**
     * forceShow overrides the flag: with the flag false and forceShow true, the view is shown.
     */
    private fun shouldShow(
        showTermsFlag: Boolean,
        forceShow: Boolean
    ): Boolean {
        return forceShow || showTermsFlag
    }

    /**
     * GamebaseDataContainer로 래핑된 약관동의여부와 payload 데이터를 생성
     *
     * @param   isUIOpened  약관팝업 오픈 여부
     * @param   pushCount   푸시동의 여부
     * @return  약관 데이터를 래핑하고 있는 [GamebaseDataContainer] 객체
     * @see GamebaseDataContainer
     */
    private fun createTermsContainer(
        isUIOpened: Boolean,
        pushCount: String? = null
    ): GamebaseDataContainer {
        // For example, createTermsContainer(false) yields {"isTermsUIOpened":false}; a pushCount
        // adds agreePush and, when PushConfiguration.from returns a value, a pushConfiguration
        // object with its three fields.
        val payload = JSONObject().put("isTermsUIOpened", isUIOpened)
        if (pushCount != null) {
            payload.put("agreePush", pushCount)
            val pushConf = PushConfiguration.from(GamebaseDataContainer(payload.toString()))
            pushConf?.also {
                JSONObject().apply {
                    put("pushEnabled", it.pushEnabled)
                    put("adAgreement", it.adAgreement)
                    put("adAgreementNight", it.adAgreementNight)
                }.also {
                    payload.put("pushConfiguration", it)
                }
            }
        }
        return GamebaseDataContainer(payload.toString())
    }
}
