/*
 * Runs the library's start, login and logout over the shared GamebaseCoreProvider and the
 * GamebaseWebSocket. initialize connects the socket, requestLaunching fetches and decrypts the
 * launching information, and start builds each component from it, registers them as launching-info
 * listeners and sets the core initialized only once the language data has loaded. login gets a
 * credential, as a guest or from an AuthProvider, and requestLogin trades it for the AuthToken
 * kept on the core, which starts the heartbeat. logout clears that token before telling the
 * provider and the server. Callbacks are posted through runOnUiThread, except the one the ban
 * popup calls.
 */
package com.pridalio.android.gamebase

import alrizo.GamebaseAlriZo
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.util.Log
import app.analytics2.AnalyticsController
import app.analytics2.Heartbeat
import app.analytics2.ImageNoticeRequester
import app.analytics2.LifecycleTracker
import app.analytics2.ObserverManager
import app.analytics2.StorageKeys
import app.auth.request.LogoutRequest
import app.util2.TextUtils
import authprovider.AuthProviderCredential
import com.pridalio.android.gamebase.auth.data.AuthToken
import com.pridalio.android.gamebase.auth.data.BanInfo
import com.pridalio.android.gamebase.auth.request.GatewayRequest
import com.pridalio.android.gamebase.auth.withdrawal.AuthWithdraw
import com.pridalio.android.gamebase.base.GamebaseError
import com.pridalio.android.gamebase.base.GamebaseException
import com.pridalio.android.gamebase.base.PreferencesUtil
import com.pridalio.android.gamebase.base.ValueObject
import com.pridalio.android.gamebase.base.auth.AuthProvider
import com.pridalio.android.gamebase.base.log.Logger
import com.pridalio.android.gamebase.base.push.GamebaseToastPushInitSettings
import com.pridalio.android.gamebase.base.purchase.GamebaseToastIapConfiguration
import com.pridalio.android.gamebase.base.push.PushProvider
import com.pridalio.android.gamebase.event.GamebaseEventHandler
import com.pridalio.android.gamebase.event.GamebaseEventHandlerManager
import com.pridalio.android.gamebase.event.data.GamebaseEventMessage
import com.pridalio.android.gamebase.internal.listeners.GamebaseCoreDataInitializeResult
import com.pridalio.android.gamebase.launching.data.LaunchingInfo
import com.pridalio.android.gamebase.observer.Observer
import com.pridalio.android.gamebase.serverpush.ServerPushData
import com.pridalio.android.gamebase.terms.GamebaseTerms
import com.pridalio.android.gamebase.toastiap.GamebaseToastIap
import com.pridalio.android.gamebase.toastpush.GamebaseToastPush
import com.pridalio.android.gamebase.util.decryptLaunchingSecureData
import com.pridalio.android.gamebase.util.runOnUiThread
import com.pridalio.android.gamebase.webview.WebViewController
import errors.ResponseErrorFactory
import fenrolor.FenroLorClient
import java.util.Locale
import org.json.JSONObject
import protocol.ApiRequest
import protocol.ApiResponse
import serverpushevent.ServerPushListener
import socket.ConnectRequest

/**
 * The game's entry point: the start ([initialize]), the login and the logout, and what they give.
 * Callbacks are called on the main thread.
 */
object Gamebase {
    private const val TAG = "Gamebase"
    /**
     * Errors made here use code 1 when not initialized, 2 when no user is logged in, 3 for an
     * unknown login provider, 999 for a missing answer and 3001 for a cancelled provider login.
     */
    private const val DOMAIN = "com.pridalio.android.gamebase.Gamebase"

    /** The provider name of a guest login. */
    const val GUEST = "guest"

    // Hands each server push to the game's event handlers as "serverPush" + its event name, with the push's JSON.
    private val serverPushToEventHandlers = object : ServerPushListener {
        override fun onServerPush(serverPushData: ServerPushData) {
            val category = "serverPush" + TextUtils.capitalizeFirst(serverPushData.type)
            GamebaseEventHandlerManager.notifyAllHandlers(GamebaseEventMessage(category, serverPushData.toJsonString()))
        }
    }

    /**
     * Starts the library: opens the preferences, connects to the game server, fetches the
     * launching information, creates the stability report and loads the localized strings, hands
     * the launching information to its listeners and calls back with it. On failure the callback
     * gets the error and the library stays not initialized.
     */
    @JvmStatic
    fun initialize(activity: Activity, configuration: GamebaseConfiguration, callback: GamebaseDataCallback<LaunchingInfo>?) {
        val core = GamebaseCoreProvider.getInstance()
        core.activity = activity
        // A second initialize only records the new activity and answers with the stored launching
        // information; the configuration it is given is ignored.
        if (core.isInitialized()) {
            runOnUiThread { callback?.onCallback(core.launchingInfo, null) }
            return
        }
        // The application context is stored rather than the activity, so the components created
        // from it do not keep the activity alive.
        val context = activity.applicationContext
        core.context = context
        core.configuration = configuration
        LifecycleTracker.startTracking(activity.application)
        PreferencesUtil.initialize(context)
        GamebaseSystemInfo.getInstance().apply {
            this.configuration = configuration
            // Locale.ROOT keeps the lowercasing independent of the device's language, where a
            // Turkish locale would turn "I" into a dotless i.
            zoneType = configuration.zoneType.lowercase(Locale.ROOT)
            storeCode = configuration.storeCode
            // Reports take this zone from now on, and the next process's reports before its start.
            PreferencesUtil.putString(StorageKeys.INIT_LAST_USER_ZONE_TYPE, zoneType)
        }
        core.isZoneTypeFromSystem = true

        val webSocket = GamebaseWebSocket.getInstance()
        // The socket and the language component become listeners before the connection, so they
        // hear a launching failure as well as the update. addIfAbsent keeps a repeated initialize
        // from adding them twice.
        core.launchingInfoListeners.addIfAbsent(webSocket)
        core.launchingInfoListeners.addIfAbsent(core.getLanguage())
        // A non-null result is the error of setting up the socket. Initialization then fails
        // without connecting, and the callback gets that error.
        webSocket.initialize(context, configuration.serverUrlList)?.let {
            return failToInitialize(configuration, it, callback)
        }
        webSocket.setMessageListener { webSocket.handleServerMessage(it) }
        // Registered on every attempt; EventBus ignores the duplicate.
        EventBus.getInstance().register(serverPushToEventHandlers)
        // Launching is requested only once the connection is up. A connection error goes straight
        // to failToInitialize, without telling the launching-info listeners.
        webSocket.connect(ConnectRequest { error ->
            if (error != null) {
                failToInitialize(configuration, error, callback)
            } else {
                requestLaunching(context, configuration, callback)
            }
        })
    }

    private fun requestLaunching(context: Context, configuration: GamebaseConfiguration, callback: GamebaseDataCallback<LaunchingInfo>?) {
        val systemInfo = GamebaseSystemInfo.getInstance()
        val request = ApiRequest("launching", "getLaunching", configuration.serverApiVersion, configuration.appId, null, 5).apply {
            putParam("appId", configuration.appId)
            putParam("clientVersion", configuration.appVersion)
            putParam("osCode", systemInfo.osCodeForGamebaseServer)
            putParam("deviceLanguage", systemInfo.deviceLanguageCode)
            putParam("zoneType", systemInfo.zoneType)
        }
        GamebaseWebSocket.getInstance().request(request) { _, response, error ->
            val launchingError = error ?: responseError(response, "getLaunching")
            if (launchingError != null) {
                GamebaseCoreProvider.getInstance().launchingInfoListeners.forEach { it.onGetLaunchingFailed(launchingError) }
                failToInitialize(configuration, launchingError, callback)
            } else {
                // Precondition: a successful answer's body decrypts with the app id into launching
                // JSON; the !! throw otherwise.
                start(context, configuration, LaunchingInfo(JSONObject(decryptLaunchingSecureData(response!!.body, configuration.appId)!!)), callback)
            }
        }
    }

    private fun start(context: Context, configuration: GamebaseConfiguration, launchingInfo: LaunchingInfo, callback: GamebaseDataCallback<LaunchingInfo>?) {
        val core = GamebaseCoreProvider.getInstance()
        core.launchingInfo = launchingInfo
        val report = GamebaseInternalReport(context, launchingInfo.stability, GamebaseSystemInfo.getInstance().zoneType, launchingInfo.appTypeCode)
        // start runs again whenever initialize is called before an earlier start has set
        // initialized. Each component it replaces is therefore first removed from the listener
        // lists, and for the report also from the event bus, so only one of each is told later.
        core.internalReport?.let { EventBus.getInstance().unregister(it); core.launchingInfoListeners.remove(it) }
        core.internalReport = report
        EventBus.getInstance().register(report)
        core.launchingInfoListeners.addIfAbsent(report)
        // The logger bridge starts when the manifest (or the resources) gives its app key.
        GamebaseAlriZo.initializeAsync(context) { error -> error?.let { Logger.d(TAG, "The logger is not started: ${it.message}") } }
        core.launchingInfoListeners.addIfAbsent(GamebaseAlriZo)
        // The analytics controller takes the configuration, then reports its events to the new
        // report; the purchase component below also feeds it.
        val analytics = AnalyticsController(GamebaseWebSocket.getInstance()).apply { initialize(configuration); addListener(report) }
        core.analyticsController?.let { core.launchingInfoListeners.remove(it) }
        core.analyticsController = analytics
        core.launchingInfoListeners.addIfAbsent(analytics)
        ObserverManager.register(core.launchingStatus)
        core.launchingStatus.code = launchingInfo.statusCode
        // The earlier heartbeat is stopped before it is replaced, so two never send at once. The
        // new one sends nothing until a login starts it.
        core.heartbeat?.stop()
        core.heartbeat = Heartbeat(GamebaseWebSocket.getInstance()).also { ObserverManager.register(it.observerData) }
        // Push, when the launching information gives the game's push app key.
        core.toastPush?.let { core.launchingInfoListeners.remove(it) }
        // With no push app key, push is null, and since the old one was removed above, no push
        // listener remains.
        core.toastPush = launchingInfo.pushAppKey?.let { appKey ->
            val settings = GamebaseToastPushInitSettings(appKey, PushProvider.Type.FCM, GamebaseSystemInfo.getInstance().zoneType)
            GamebaseToastPush(settings.pushType, settings).also { push ->
                core.activity?.let { push.initialize(it) }?.let { Logger.w(TAG, "Push is not initialized: ${it.message}") }
                push.addListener(report)
                core.launchingInfoListeners.addIfAbsent(push)
            }
        }
        // In-app purchase, when the launching information gives the game's purchase app key.
        val systemInfo = GamebaseSystemInfo.getInstance()
        // The old purchase component leaves both lists, matching the two adds below.
        core.purchaseComponent?.let { core.launchingInfoListeners.remove(it); systemInfo.storeCodeListeners.remove(it) }
        val iapAppKey = launchingInfo.iapAppKey
        val activity = core.activity
        // Purchase needs both the app key and a recorded activity; without either it stays null
        // and nothing is registered for it.
        core.purchaseComponent = if (iapAppKey == null || activity == null) null else {
            // A missing store code is passed as an empty string.
            val iapConfiguration = GamebaseToastIapConfiguration(iapAppKey, systemInfo.storeCode.orEmpty())
            GamebaseToastIap(activity, GamebaseWebSocket.getInstance(), iapConfiguration).also { iap ->
                iap.initialize()?.let { Logger.w(TAG, "Purchase is not initialized: ${it.message}") }
                iap.addListener(analytics)
                iap.addListener(report)
                core.launchingInfoListeners.addIfAbsent(iap)
                systemInfo.storeCodeListeners.add(iap)
            }
        }
        // The web view controller and contact are replaced outright; neither was added as a
        // launching-info listener, so there is nothing to remove.
        core.webViewController = WebViewController()
        core.communityComponent?.let { core.launchingInfoListeners.remove(it) }
        core.communityComponent = GamebaseCommunity(GamebaseWebSocket.getInstance()).also { core.launchingInfoListeners.addIfAbsent(it) }
        core.contactComponent = GamebaseContact(GamebaseWebSocket.getInstance())
        // The terms, with an agreement made before a login (kept to be sent after it).
        core.termsComponent?.let { core.launchingInfoListeners.remove(it) }
        // An agreement stored under the terms keys is handed over. The sequence is kept as text,
        // so "12" gives 12 while a missing or non-numeric value such as "x" gives null.
        core.termsComponent = GamebaseTerms(GamebaseWebSocket.getInstance(), PreferencesUtil.getString("terms_sequence", null)?.toIntOrNull(),
            PreferencesUtil.getString("terms_version", null), PreferencesUtil.getString("terms_update_payload", null)).also { terms ->
            terms.addListener(report)
            core.launchingInfoListeners.addIfAbsent(terms)
        }
        core.imageNotice = ImageNoticeRequester(GamebaseWebSocket.getInstance())
        // Withdrawal and the FenroLor client are made anew each start from the configuration's API
        // version and app id; AuthStaticWrapper takes them from the core.
        core.authWithdraw = AuthWithdraw(GamebaseWebSocket.getInstance(), configuration.serverApiVersion, configuration.appId)
        core.fenroLorClient = FenroLorClient(GamebaseWebSocket.getInstance(), configuration.serverApiVersion, configuration.appId)

        // Everything else waits for the language data. The callback first tells each listener the
        // launching information, then sets initialized, then reports the start and answers the
        // game. So listeners see the update before isInitialized turns true, and a language load
        // that never calls back leaves the library not initialized.
        core.getLanguage().initialize(context) {
            core.launchingInfoListeners.forEach { it.onLaunchingInfoUpdate(launchingInfo) }
            core.initialized = true
            report.onCoreDataUpdated(GamebaseCoreDataInitializeResult(configuration, launchingInfo, null))
            Logger.d(TAG, "Gamebase is initialized.")
            runOnUiThread { callback?.onCallback(launchingInfo, null) }
        }
    }

    /**
     * Uses the current report, or one from createReport when start has not made one yet. With
     * neither, the failure is only logged and passed to the callback.
     */
    private fun failToInitialize(configuration: GamebaseConfiguration, error: GamebaseException, callback: GamebaseDataCallback<LaunchingInfo>?) {
        Logger.w(TAG, "Failed to initialize: ${error.message}")
        (GamebaseCoreProvider.getInstance().internalReport ?: createReport())
            ?.onCoreDataUpdated(GamebaseCoreDataInitializeResult(configuration, null, error))
        runOnUiThread { callback?.onCallback(null, error) }
    }

    /**
     * Logs the user in: as a guest ([GUEST]; the server keeps one user per stored guest id), or
     * through the AuthProvider the configuration hands in for [providerName], whose credential
     * the server logs in with.
     */
    @JvmStatic
    fun login(activity: Activity, providerName: String, callback: GamebaseDataCallback<AuthToken>?) {
        val core = GamebaseCoreProvider.getInstance()
        // Login needs a finished start; an uninitialized library answers error 1 without recording
        // the activity.
        if (!core.isInitialized()) {
            runOnUiThread { callback?.onCallback(null, GamebaseError.newError(DOMAIN, 1)) }
            return
        }
        core.activity = activity
        if (providerName == GUEST) {
            // A guest needs no provider: the credential carries the device's guestUUID as its
            // access token and goes straight to the server.
            val guestCredential = mapOf("provider_name" to GUEST, "access_token" to GamebaseSystemInfo.getInstance().guestUUID)
            requestLogin(providerName, guestCredential, callback)
            return
        }

        val provider = core.configuration?.authProviders?.get(providerName)
        val providerConfiguration = core.launchingInfo?.getAuthProviderConfiguration(providerName)
        // A provider needs both the game's AuthProvider and its launching settings; missing either
        // gives error 3 naming the provider.
        if (provider == null || providerConfiguration == null) {
            runOnUiThread {
                callback?.onCallback(null, GamebaseError.newErrorWithAppendMessage(DOMAIN, 3, "No login provider '$providerName'."))
            }
            return
        }
        // The provider is initialized again on every login, and an error it then holds ends the
        // login before its login page opens.
        provider.initialize(activity.applicationContext, providerConfiguration)
        provider.getError()?.let {
            runOnUiThread { callback?.onCallback(null, it) }
            return
        }
        provider.login(activity, providerConfiguration, object : AuthProvider.LoginCallback {
            override fun onSuccess(credential: AuthProviderCredential, additionalInfo: Any?) {
                requestLogin(providerName, credential.credential, callback)
            }

            override fun onError(exception: GamebaseException) {
                runOnUiThread { callback?.onCallback(null, exception) }
            }

            // A cancel answers error 3001 whatever the intent carries.
            override fun onCancel(data: android.content.Intent?) {
                runOnUiThread { callback?.onCallback(null, GamebaseError.newError(DOMAIN, 3001)) }
            }
        })
    }

    private fun requestLogin(providerName: String, credential: Map<String, Any?>, callback: GamebaseDataCallback<AuthToken>?) {
        val core = GamebaseCoreProvider.getInstance()
        // The !! relies on login having checked initialization, since initialize stores the
        // configuration before anything can set initialized.
        val configuration = core.configuration!!
        // No access token exists before login, so none is sent.
        val request = GatewayRequest("idPLogin", null, configuration.serverApiVersion, configuration.appId).apply {
            putValue("idPCode", providerName)
            putValue("credential", credential)
        }
        GamebaseWebSocket.getInstance().request(request) { _, response, error ->
            val loginError = error ?: responseError(response, "idPLogin")
            // Only an answer without error is parsed into the token.
            val authToken = if (loginError == null) ValueObject.fromJson(response!!.body, AuthToken::class.java) else null
            if (authToken != null) {
                // The replaced session's access token and provider are read before the new token
                // is stored. existIdPType is the stored last provider only when a session existed:
                // a guest session replaced by another login gives "guest", and a first login gives
                // null for both.
                val existAuthToken = core.authToken?.accessToken
                val existIdPType = core.authToken?.let { getLastLoggedInProvider() }
                core.authToken = authToken
                // start stops any running heartbeat first, so a new login restarts the interval
                // rather than adding a second timer.
                core.heartbeat?.start()
                // Stored only after the old provider was read above, so existIdPType still names
                // the previous login.
                PreferencesUtil.putString(StorageKeys.AUTH_LAST_LOGGED_IN_PROVIDER, providerName)
                core.internalReport?.onLoggedIn(authToken, providerName, null)
                core.analyticsController?.onLoggedIn(authToken, providerName, null)
                core.termsComponent?.onAuthTokenUpdate(authToken, existAuthToken, existIdPType)
            }
            // Reported after the new token is stored, so that the entry names the user.
            core.internalReport?.reportLoggedInEvent(providerName, emptyMap(), loginError)
            // A banned user's login answers the ban, which the ban popup shows; the login calls back when it is closed.
            val banInfo = response?.takeIf { loginError != null }?.let { JSONObject(it.body).optJSONObject("banInfo") }
            val activity = core.activity
            // The popup shows only for a failed answer that carries banInfo, with a live activity;
            // otherwise the error goes to the callback directly. The close callback is called as
            // given, not posted through runOnUiThread.
            if (banInfo != null && activity != null && !activity.isFinishing) {
                core.banPopup.showBanPopup(activity, ValueObject.fromJson(banInfo.toString(), BanInfo::class.java)) { callback?.onCallback(null, loginError) }
                return@request
            }
            runOnUiThread { callback?.onCallback(authToken, loginError) }
        }
    }

    /** Ends the user's session, with the server and with the login provider. */
    @JvmStatic
    fun logout(activity: Activity?, callback: GamebaseCallback?) {
        // The public logout runs both the provider and server steps and reports through the
        // current report.
        logout(activity, emptyMap(), GamebaseCoreProvider.getInstance().internalReport, callback)
    }

    /**
     * Ends the session. [params] may skip telling the server ("skip_expire_gamebase_token") or the
     * login provider ("skip_idp_logout"); "is_internal_call" reports it as the library's own
     * logout.
     */
    internal fun logout(activity: Activity?, params: Map<String, Any>, internalReport: GamebaseInternalReport?, callback: GamebaseCallback?) {
        val core = GamebaseCoreProvider.getInstance()
        val authToken = core.authToken
        // With no token the answer is error 2 when initialized and 1 otherwise, and nothing else
        // changes.
        if (!core.isInitialized() || authToken == null) {
            val error = GamebaseError.newError(DOMAIN, if (core.isInitialized()) 2 else 1)
            runOnUiThread { callback?.onCallback(error) }
            return
        }
        // The token is cleared and the heartbeat stopped before any request, so the local session
        // ends even when the provider or the server fails.
        core.authToken = null
        core.heartbeat?.stop()
        val providerName = getLastLoggedInProvider()
        // Only a Boolean true skips a step; any other value, such as the string "true", counts as
        // absent.
        if (params["skip_idp_logout"] != true && providerName != null) {
            core.configuration?.authProviders?.get(providerName)?.logout(activity, null)
        }

        // finish is the single end of every path below: report first, then the callback on the UI
        // thread.
        val finish = { error: GamebaseException? ->
            internalReport?.reportLogoutEvent(error, params)
            runOnUiThread { callback?.onCallback(error) }
        }
        // With the server step skipped, or a token that lacks its id or access token, logout ends
        // locally with no error.
        if (params["skip_expire_gamebase_token"] == true || authToken.userId == null || authToken.accessToken == null) {
            finish(null)
            return
        }
        val configuration = core.configuration!!
        val request = LogoutRequest(authToken.userId, authToken.accessToken, configuration.serverApiVersion, configuration.appId)
        // A server failure still leaves the local session ended; only the error is passed on.
        GamebaseWebSocket.getInstance().request(request) { _, response, error ->
            finish(error ?: responseError(response, "logout"))
        }
    }

    /**
     * The game's activity hands its onActivityResult here: a popup's file chooser, a login
     * through a web page and the ban page answer through it.
     */
    @JvmStatic
    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        val core = GamebaseCoreProvider.getInstance()
        // Every result goes to all three receivers in turn, whatever its request code.
        core.getWebViewController()?.onActivityResult(requestCode, resultCode, data)
        core.configuration?.authProviders?.values?.forEach { it.onActivityResult(requestCode, resultCode, data) }
        core.banPopup.onActivityResult(requestCode, resultCode, data)
    }

    /** Adds the game's handler of the library's events ("loggedOut", push, purchase, observer and server push events). */
    @JvmStatic
    fun addEventHandler(handler: GamebaseEventHandler) = GamebaseEventHandlerManager.addHandler(handler)

    @JvmStatic
    fun removeEventHandler(handler: GamebaseEventHandler) = GamebaseEventHandlerManager.removeHandler(handler)

    @JvmStatic
    fun removeAllEventHandler() = GamebaseEventHandlerManager.removeAllHandlers()

    /** Adds the game's observer of the library's observer data (the launching status, the heartbeat...). */
    @JvmStatic
    fun addObserver(observer: Observer) = ObserverManager.addObserver(observer)

    @JvmStatic
    fun removeObserver(observer: Observer) = ObserverManager.removeObserver(observer)

    @JvmStatic
    fun removeAllObserver() = ObserverManager.clear()

    @JvmStatic
    fun isInitialized(): Boolean = GamebaseCoreProvider.getInstance().isInitialized()

    /**
     * Null as soon as logout starts, since it clears the token before any request.
     */
    @JvmStatic
    fun getUserID(): String? = GamebaseCoreProvider.getInstance().authToken?.userId

    @JvmStatic
    fun getAccessToken(): String? = GamebaseCoreProvider.getInstance().authToken?.accessToken

    /** The provider of the last login, as the login stores it. */
    @JvmStatic
    fun getLastLoggedInProvider(): String? = PreferencesUtil.getString(StorageKeys.AUTH_LAST_LOGGED_IN_PROVIDER, null)

    /** Whether the library writes its debug log. */
    @JvmStatic
    fun isDebugMode(): Boolean = Logger.getLogLevel() <= Log.DEBUG

    @JvmStatic
    fun getSDKVersion(): String = GamebaseSystemInfo.getInstance().sdkVersion

    /**
     * Read from the core's language component, which start loads.
     */
    @JvmStatic
    fun getDisplayLanguageCode(): String? = GamebaseCoreProvider.getInstance().getLanguage().displayLanguageCode

    // The error a failed or missing answer becomes.
    private fun responseError(response: ApiResponse?, apiName: String): GamebaseException? = when {
        // 999 marks a request that got no answer object; the message names the API.
        response == null -> GamebaseError.newErrorWithAppendMessage(DOMAIN, 999, "$apiName : response is null.")
        // An answer that came back unsuccessful is turned into an error by ResponseErrorFactory.
        !response.isSuccessful -> ResponseErrorFactory.create(response, DOMAIN, apiName)
        else -> null
    }
}
