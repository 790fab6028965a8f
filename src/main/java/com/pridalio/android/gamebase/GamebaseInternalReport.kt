/*
 * Turns callbacks and direct calls from login, mapping, transfer, push, purchase, analytics,
 * domain, web view, observer and server-push code into stability log entries, each tagged with a
 * log level, a category and a stability code. Most entry points build a field map and pass it to
 * inherited ReportBase helpers, while report() is the sink that writes to the ReportLogger. The
 * constructor starts a background thread that picks a stability configuration from a bundled
 * encrypted file or a cached preferences copy, saves it, creates the logger, marks initStatus
 * INITIALIZED and posts ReportLoadedEvent. The logger, launchingStability and initStatus are
 * filled only by that thread. Until it finishes, report() defers entries and post() waits, each
 * within a time limit.
 */
package com.pridalio.android.gamebase

import analyticsevent.AnalyticsEventListener
import analyticsevent.GameUserDataListener
import analyticsevent.LevelUpListener
import analyticsevent.PurchaseCompleteListener
import analyticsevent.ResetUserLevelListener
import android.content.Context
import android.content.pm.PackageManager
import app.callback.ApiResultListener
import app.util2.AppScope
import com.pridalio.android.gamebase.analytics.data.GameUserData
import com.pridalio.android.gamebase.analytics.data.LevelUpData
import com.pridalio.android.gamebase.auth.data.AuthToken
import com.pridalio.android.gamebase.auth.mapping.data.ForcingMappingTicket
import com.pridalio.android.gamebase.auth.transfer.data.TransferAccountInfo
import com.pridalio.android.gamebase.auth.transfer.data.TransferAccountRenewConfiguration
import com.pridalio.android.gamebase.base.GamebaseError
import com.pridalio.android.gamebase.base.GamebaseException
import com.pridalio.android.gamebase.base.JsonUtil
import com.pridalio.android.gamebase.base.PreferencesUtil
import com.pridalio.android.gamebase.base.log.Logger
import com.pridalio.android.gamebase.base.purchase.PurchasableReceipt
import com.pridalio.android.gamebase.base.push.GamebaseToastPushInitSettings
import com.pridalio.android.gamebase.base.push.PushConfiguration
import com.pridalio.android.gamebase.base.push.data.GamebaseNotificationOptions
import com.pridalio.android.gamebase.event.data.GamebaseEventLoggedOutData
import com.pridalio.android.gamebase.internal.data.InternalReportStability
import com.pridalio.android.gamebase.internal.listeners.GamebaseCoreDataInitializeResult
import com.pridalio.android.gamebase.internal.listeners.GamebaseSystemInfoWrongChangedStoreCode
import com.pridalio.android.gamebase.internalreport.clearDuplicationRecord
import com.pridalio.android.gamebase.internalreport.ignoreDuplicatedCommand
import com.pridalio.android.gamebase.language.GamebaseStringSourceType
import com.pridalio.android.gamebase.language.LocalizedStringsLoader
import com.pridalio.android.gamebase.launching.data.LaunchingInfo
import com.pridalio.android.gamebase.launching.data.LaunchingStability
import com.pridalio.android.gamebase.observer.ObserverData
import com.pridalio.android.gamebase.serverpush.ServerPushData
import com.pridalio.android.gamebase.util.decryptWithHexPassword
import domainevent.DomainChangeListener
import domainevent.DomainConnectListener
import domaininfo.DomainInfoData
import duplication.BackoffConfig
import duplication.DelayConfig
import duplication.RetryOptions
import java.util.HashMap
import java.util.Locale
import java.util.concurrent.atomic.AtomicReference
import kotlin.concurrent.thread
import kotlin.properties.ObservableProperty
import kotlin.reflect.KProperty
import kotlinx.coroutines.delay
import observerevent.ObserverListener
import org.json.JSONObject
import purchaseevent.ItemListOfNotConsumedListener
import purchaseevent.ItemListPurchasableListener
import purchaseevent.PurchaseEventListener
import purchaseevent.PurchaseRequestListener
import purchase.PurchasableReceiptBase
import push.init.PushInitListener
import reportbase.ReportBase
import reportevent.ReportLoadedEvent
import util.ErrorChecker
import serverpushevent.ServerPushListener
import servicezone.ServiceZone
import stabilitylogger.LogLevel
import stabilitylogger.ReportLogger
import stabilitylogger.ReportLoggerFactory
import stabilitylogger.StabilityConfig
import app.localization.StringLoaderFactory

/**
 * The constructor's launchingStability, when non-null, is used as is and skips both the file and
 * the preferences cache. zoneType picks which zone section of a configuration applies. appTypeCode
 * is only an initial value, because onLaunchingInfoUpdate replaces it.
 */
internal class GamebaseInternalReport(context: Context, launchingStability: LaunchingStability?, zoneType: String?, appTypeCode: String?) :
    ReportBase(),
    ApiResultListener,
    PushInitListener,
    PurchaseRequestListener,
    ItemListPurchasableListener,
    ItemListOfNotConsumedListener,
    GameUserDataListener,
    LevelUpListener,
    PurchaseCompleteListener,
    ResetUserLevelListener,
    AnalyticsEventListener,
    DomainConnectListener,
    DomainChangeListener,
    ObserverListener,
    ServerPushListener,
    PurchaseEventListener
{
    // Stays null until the init thread assigns it. It also stays null when no configuration is
    // found or logger creation fails, and in that case report() writes nothing.
    private var logger: ReportLogger? = null
    // This property is separate from the constructor parameter of the same name, which shadows it
    // inside init. It stays null until the background thread assigns it, so getAppKeyVersion
    // returns 0 and isUseFlagSpecificUser returns false before then.
    private var launchingStability: LaunchingStability? = null
    // Reading this before it is assigned throws UninitializedPropertyAccessException. It is
    // assigned by afterChange or by the init thread, but the thread skips that assignment when a
    // launchingStability argument was passed.
    private lateinit var gamebaseStringLoader: LocalizedStringsLoader
    // Public and mutable, so onLaunchingInfoUpdate can overwrite the constructor value whenever
    // launching info changes.
    var appTypeCode: String? = appTypeCode

    /**
     * The `gamebaseStringSourceInfoPair` variable holds the source information of the loaded [LocalizedStringsLoader].
     */
    private var gamebaseStringSourceInfoPair by StringSourceObserver(
        Pair(
            GamebaseStringSourceType.FILE,
            "defaultstability.txt"
        ),
        this@GamebaseInternalReport
    )

    /**
     * Observer for [gamebaseStringSourceInfoPair] class property values.
     */
    private inner class StringSourceObserver(
        value: Pair<GamebaseStringSourceType, String>,
        private val report: GamebaseInternalReport
    ) :
        ObservableProperty<Pair<GamebaseStringSourceType, String>>(value)
    {
        // ObservableProperty calls this after each assignment to the delegated property, but not
        // for the initial value given to the constructor. That is why the init thread builds the
        // first loader itself.
        override fun afterChange(
            property: KProperty<*>, oldValue: Pair<GamebaseStringSourceType, String>,
            newValue: Pair<GamebaseStringSourceType, String>
        ) {
            report.gamebaseStringLoader = StringLoaderFactory.createLoaderForPair(newValue)
        }
    }

    /**
     * Enum representing the initialization status of the GamebaseInternalReport.
     */
    private enum class InitStatus {
        /**
         * Moves forward only: NOT_INITIALIZED at declaration, ASYNC_INITIALIZING when init starts,
         * and INITIALIZED when the thread ends, whether or not a logger was created.
         */
        NOT_INITIALIZED,
        ASYNC_INITIALIZING,
        INITIALIZED
    }

    /**
     * The atomic initialization status of the report instance.
     *
     * Used to determine whether the report instance is ready for use. This status is updated to
     * [InitStatus.INITIALIZED] once the [logger] initialization has finished.
     */
    private val initStatus = AtomicReference(InitStatus.NOT_INITIALIZED)

    /** The longest time a report has waited for initialization (ms). */
    private var elapsedTime: Long = 0L

    // The status is set to ASYNC_INITIALIZING before the thread starts, so a report() or post()
    // call made during loading waits instead of being dropped at once.
    init {
        // Update initialization status
        initStatus.set(InitStatus.ASYNC_INITIALIZING)
        // Runs on the constructing thread, before the background thread is started.
        initGameInfo(context)

        // Falls back to the last used zone type, or "real"
        fun resolveZoneType(zoneType: String?): String {
            // For example, null or "" returns the stored "init_last_user_zone_type" value, or
            // "real" when that read gives null or throws, while "beta" is returned unchanged. A
            // stored value is not checked for emptiness.
            if (zoneType.isNullOrEmpty()) {
                try {
                    PreferencesUtil.getString("init_last_user_zone_type", "real")?.let { return it }
                } catch (e: Exception) {
                    // The default zone type is used below.
                }
                return "real"
            }
            return zoneType
        }

        // This single value chooses the zone section of each configuration, keys the cached JSON
        // and sets the ServiceZone for the logger.
        val deviceZoneType = resolveZoneType(zoneType)

        // The constructor returns right away, and everything below runs on this new thread while
        // other calls may already be arriving.
        thread {
            // Initialize launching stability
            val latestStability = launchingStability ?: try {
                // This is built explicitly because the delegate's initial pair never reaches
                // afterChange.
                gamebaseStringLoader = StringLoaderFactory.createLoaderForPair(gamebaseStringSourceInfoPair)

                // Get new value from file
                val fileValue = gamebaseStringLoader.loadWithStringFuture(context, gamebaseStringSourceInfoPair.second)
                // A null file value makes the decrypted value, the parsed object and the file
                // section all null, without throwing.
                val decryptedValue = fileValue?.let { decryptWithHexPassword(it) }
                val internalReportStability = decryptedValue?.let {
                    JsonUtil.fromJson(
                        it,
                        InternalReportStability::class.java
                    )
                }
                // "alpha" and "beta" pick their own sections. Every other value, including "real"
                // or an unknown zone, picks the real section. The chosen section may itself be
                // null.
                val fileStability = internalReportStability?.let {
                    when (deviceZoneType) {
                        "alpha" -> it.alpha
                        "beta" -> it.beta
                        else -> it.real
                    }
                }

                // Get cached value from preferences
                val cachedStability = try {
                    // An empty stored string counts as absent. A parse failure or a failing
                    // preference read falls into the catch below and gives null.
                    PreferencesUtil.getString("internal_report_configuration", null)?.takeIf { it.isNotEmpty() }?.let { jsonString ->
                        val stability = JsonUtil.fromJson(jsonString, InternalReportStability::class.java)
                        when (deviceZoneType) {
                            "alpha" -> stability.alpha
                            "beta" -> stability.beta
                            else -> stability.real
                        }
                    }
                } catch (e: Exception) {
                    Logger.v(GamebaseInternalReport::class.java.simpleName, "There's not exist in preference : INTERNAL_REPORT_CONFIGURATION")
                    null
                }

                // Compare and return the stability with the higher app key version
                when {
                    // If both values are not null, return the one with the higher appKeyVersion
                    fileStability != null && cachedStability != null ->
                        if (cachedStability.appKeyVersion >= fileStability.appKeyVersion) cachedStability else fileStability
                    // Otherwise return whichever is not null, or null if both are null
                    else -> cachedStability ?: fileStability
                }
            } catch (e: Exception) {
                // An exception anywhere in the file path makes the whole expression null. If it is
                // thrown before the cache read, the cached configuration is not consulted either.
                e.printStackTrace()
                Logger.w(GamebaseInternalReport::class.java.simpleName, "Failed to load defaultstability.txt : ${e.message}")
                null
            }

            // This is assigned before the logger is built, so the getters reflect the chosen
            // configuration even when logger creation fails afterwards.
            this.launchingStability = latestStability

            // Initialize logger
            var initException: Throwable? = null

            // No configuration means no logger, and the cache is not written.
            this.logger = latestStability?.let {
                try {
                    // The cache holds only the current zone's section. For example, zone "beta"
                    // stores {"beta": {...}}, replacing any earlier value. A later start with zone
                    // "alpha" then reads a null alpha section from it and relies on the file.
                    val cacheValue = JSONObject()
                        .put(deviceZoneType, JSONObject(it.toJsonString()))

                    // Save the new stability value to preferences
                    try {
                        // A failed save does not stop logger creation. The exception is kept in
                        // initException and reported once initialization has finished.
                        PreferencesUtil.putString("internal_report_configuration", cacheValue.toString())
                    } catch (e: java.lang.Exception) {
                        initException = e
                        e.printStackTrace()
                        Logger.w(GamebaseInternalReport::class.java.simpleName, "Exception occurred : ${e.message}")
                    }

                    // Set stability configuration
                    try {
                        // The zone is uppercased with Locale.ROOT, so "alpha" becomes "ALPHA".
                        // ServiceZone.REAL is passed as the fallback argument.
                        val zone = ServiceZone.toServiceZone(deviceZoneType.uppercase(Locale.ROOT), ServiceZone.REAL)
                        val stabilityConfig = StabilityConfig.Builder()
                            .setAppKey(it.appKey)
                            .setServerZone(zone)
                            .build()

                        // Initialize logger - if already initialized, use the existing instance
                        try {
                            // If createLogger throws IllegalStateException, the logger registered
                            // for the same appKey is reused instead. NameNotFoundException gives a
                            // null logger, which makes report() write nothing.
                            ReportLoggerFactory.getInstance().createLogger(context, stabilityConfig)
                        } catch (e: IllegalStateException) {
                            // Logger already initialized - use existing instance
                            ReportLoggerFactory.getInstance().getLogger(it.appKey)
                        } catch (e: PackageManager.NameNotFoundException) {
                            null
                        }
                    } catch (e: java.lang.Exception) {
                        // Failures while building the config or getting the logger leave the
                        // logger null. Initialization still completes.
                        e.printStackTrace()
                        Logger.w(GamebaseInternalReport::class.java.simpleName, "Failed to initialize GamebaseInternalReport logger : ${e.message}")
                        null
                    }
                } catch (e: java.lang.Exception) {
                    // This catches failures in toJsonString or JSONObject parsing of the
                    // configuration, and those failures also leave the logger null.
                    e.printStackTrace()
                    Logger.w(GamebaseInternalReport::class.java.simpleName, "Failed to initialize GamebaseInternalReport logger : ${e.message}")
                    null
                }
            }

            // Update reportable status
            initStatus.set(InitStatus.INITIALIZED)

            // Notify that the initialization has been done.
            EventBus.getInstance().post(ReportLoadedEvent(this@GamebaseInternalReport))

            // This runs after INITIALIZED is set and the event is posted, so the reportEvent call
            // below is not deferred and can reach the new logger. It reports the save failure as
            // error 6049 with stability code WRONG_USAGE.
            try {
                // If saving the configuration has failed, report the exception.
                initException?.let { e ->
                    reportEvent(
                        "GamebaseInternalReport.init",
                        "PreferencesUtil.sInstance == null",
                        GamebaseError.newError("com.pridalio.android.gamebase.GamebaseInternalReport", 6049, e)
                    )
                }
            } catch (e: java.lang.Exception) {
                e.printStackTrace()
                Logger.w(GamebaseInternalReport::class.java.simpleName, "Exception occurred : ${e.message}")
            }
        }
    }

    /*
     * Stability event send methods
     */
    /**
     * Returns the version of the current app's key.
     *
     * @return an app key version
     */
    fun getAppKeyVersion(): Long = launchingStability?.appKeyVersion ?: 0L

    // Returns false until the init thread has set launchingStability, and also when no
    // configuration was found.
    fun isUseFlagSpecificUser(): Boolean = launchingStability?.isUseFlagSpecificUser ?: false

    /**
     * Reports the wrong usage event
     *
     * @param functionName The name of the affected function
     * @param errorLog     The current error message and problem code location
     * @param exception    exception
     * @param payload      The object status value of the module affected as a result of the problem
     */
    fun reportEvent(functionName: String?, errorLog: String?, exception: GamebaseException? = null, payload: JSONObject? = null) {
        // toString() on a null name or log stores the text "null" rather than omitting the field.
        val customFields = toStringMap(
            "GBFunctionName" to functionName.toString(),
            "GBErrorLog" to errorLog.toString()
        )

        // The payload is added only when present. No GBWrongUsagePayload key is sent otherwise.
        payload?.let {
            customFields.putAll(toStringMap("GBWrongUsagePayload" to it))
        }

        // Always logged at ERROR under category "Common" with stability code WRONG_USAGE, with the
        // exception passed through as given.
        buildFullReportFields(
            exception,
            LogLevel.ERROR,
            standardStabilityCodeFunc,
            this,
            customFields,
            "Common",
            null,
            "WRONG_USAGE"
        )
    }

    // The key passed to ignoreDuplicatedCommand includes funcName, so each function name has its
    // own record. A null funcName becomes the key suffix "null".
    fun reportPreferencesEncryptionError(
        funcName: String?,
        errorLog: String? = null,
        gbException: GamebaseException? = null
    ) {
        ignoreDuplicatedCommand("reportPreferencesEncryptionError.$funcName", RetryOptions()) {
            // GBErrorLog prefers a non-empty errorLog, then the exception message, then "". For
            // example, errorLog "" with an exception whose message is "x" gives "x". A null
            // exception message gives a null value.
            val customFields = toStringMap(
                "GBFunctionName" to funcName.toString(),
                "GBErrorLog" to if (!errorLog.isNullOrEmpty()) errorLog else if (gbException != null) gbException.message else ""
            )

            buildFullReportFields(
                gbException,
                LogLevel.ERROR,
                standardStabilityCodeFunc,
                this,
                customFields,
                "Preferences",
                null,
                "ENCRYPTION_ERROR"
            )
        }
    }

    // The key is fixed, so every call shares one record whatever errorLog says.
    fun reportPreferencesEncryptionForceDeleted(errorLog: String) {
        ignoreDuplicatedCommand("reportPreferencesEncryptionForceDeleted", RetryOptions()) {
            val customFields = toStringMap(
                "GBErrorLog" to errorLog
            )

            buildFullReportFields(
                null,
                LogLevel.ERROR,
                standardStabilityCodeFunc,
                this,
                customFields,
                "Preferences",
                null,
                "ENCRYPTION_FORCE_DELETED"
            )
        }
    }

    // The provider name falls back to the text "null" when absent. The credential map is passed on
    // as given under the login or mapping field name "GBMappingIDP".
    fun reportMappingEvent(
        mappedProviderName: String?,
        credential: Map<String, Any>?,
        exception: GamebaseException?
    ) {
        reportWithProvider(
            exception,
            mappedProviderName.toString(),
            credential,
            "GBMappingIDP",
            this,
            "AddMapping",
            "MAPPING"
        )
    }

    // The same mapping report as reportMappingEvent, but built with reportAuth, which takes no
    // provider name argument.
    fun reportMappingCredentialEvent(credential: Map<String, Any>, exception: GamebaseException?) {
        reportAuth(
            exception,
            credential,
            "GBMappingIDP",
            this,
            "AddMapping",
            "MAPPING"
        )
    }

    // With a null ticket, the credential map is empty and the provider becomes "null", because
    // idPCode is read through a safe call and then converted with toString().
    fun reportForcingMappingEvent(mappingTicket: ForcingMappingTicket?, exception: GamebaseException?) {
        val credential = HashMap<String, Any>().apply {
            mappingTicket?.let { nonNullTicket ->
                put("GBForcingMappingTicket", nonNullTicket)
                put("GBForcingMappingKey", nonNullTicket.forcingMappingKey.toString())
            }
        }

        reportWithProvider(
            exception,
            mappingTicket?.idPCode.toString(),
            credential,
            "GBMappingIDP",
            this,
            "AddMapping",
            "MAPPING_FORCIBLY"
        )
    }

    // The caller's map is copied before the key is added, so it is never modified. A null key is
    // stored as "null".
    fun reportForcingMappingCredentialEvent(
        forcingMappingKey: String?,
        credential: Map<String, Any>,
        exception: GamebaseException?
    ) {
        val credentialWithTicketKey = HashMap<String, Any>().apply {
            putAll(credential)
            put("GBForcingMappingKey", forcingMappingKey.toString())
        }

        reportAuth(
            exception,
            credentialWithTicketKey,
            "GBMappingIDP",
            this,
            "AddMapping",
            "MAPPING_FORCIBLY"
        )
    }

    // The same approach as the method above, but a null credential is allowed and leaves only
    // GBForcingMappingKey in the copy.
    fun reportForcingMappingKeyEvent(
        mappingTicketKey: String?,
        mappedProviderName: String?,
        credential: Map<String, Any>?,
        exception: GamebaseException?
    ) {
        val credentialWithTicketKey = HashMap<String, Any>().apply {
            credential?.let { putAll(it) }
            put("GBForcingMappingKey", mappingTicketKey.toString())
        }

        reportWithProvider(
            exception,
            mappedProviderName.toString(),
            credentialWithTicketKey,
            "GBMappingIDP",
            this,
            "AddMapping",
            "MAPPING_FORCIBLY"
        )
    }

    // userFields goes through unchanged. It is reported under subcategory "Login" with stability
    // code LOGIN.
    fun reportLoggedInEvent(authProviderName: String?, userFields: Map<String, Any>, exception: GamebaseException?) {
        reportWithProvider(
            exception,
            authProviderName.toString(),
            userFields,
            "GBLoginIDP",
            this,
            "Login",
            "LOGIN"
        )
    }

    // A null credential is passed through to reportAuth as is.
    fun reportLoggedInCredentialEvent(credential: Map<String, Any>?, exception: GamebaseException?) {
        reportAuth(
            exception,
            credential,
            "GBLoginIDP",
            this,
            "Login",
            "LOGIN"
        )
    }

    // Both parts are optional, and the map is empty when both are null. The provider comes from
    // the ticket's idPCode, so without a ticket it is "null".
    fun reportChangeLoginEvent(
        credential: Map<String, Any>?,
        mappingTicket: ForcingMappingTicket?,
        exception: GamebaseException?
    ) {
        val customFields = HashMap<String, Any>().apply {
            credential?.let { putAll(it) }
            mappingTicket?.let { nonNullTicket ->
                put("GBForcingMappingTicket", nonNullTicket)
                put("GBForcingMappingKey", nonNullTicket.forcingMappingKey.toString())
            }
        }

        reportWithProvider(
            exception,
            mappingTicket?.idPCode.toString(),
            customFields,
            "GBLoginIDP",
            this,
            "Login",
            "CHANGE_LOGIN"
        )
    }

    // Like reportLoggedInEvent, but tagged LAST_PROVIDER_LOGIN.
    fun reportLastLoggedInEvent(
        providerName: String?,
        userFields: Map<String, Any>,
        exception: GamebaseException?
    ) {
        reportWithProvider(
            exception,
            providerName.toString(),
            userFields,
            "GBLoginIDP",
            this,
            "Login",
            "LAST_PROVIDER_LOGIN"
        )
    }

    // No custom fields are sent. Only the exception and the Auth/Withdraw tags describe the event.
    fun reportWithdrawEvent(gamebaseException: GamebaseException?) {
        reportExceptionFields(
            gamebaseException,
            this,
            emptyMap<String, Any>(),
            "Auth",
            "Withdraw",
            "WITHDRAW"
        )
    }

    // GBAccountId is always present, as "null" when playerId is null. The token is added only when
    // non-null.
    fun reportTransferAccountEvent(
        playerId: String?,
        authToken: AuthToken?,
        gamebaseException: GamebaseException?
    ) {
        val customFields = toStringMap("GBAccountId" to playerId.toString())

        authToken?.let {
            customFields.putAll(toStringMap("GBAuthToken" to it))
        }

        reportTransferAccount(
            gamebaseException,
            this,
            customFields,
            "TRANSFER_ACCOUNT"
        )
    }

    // The request and cancel methods share the subcategory TemporaryWithdrawalInfo and differ only
    // in the stability code.
    fun reportRequestTemporaryWithdrawalEvent(gamebaseException: GamebaseException?) {
        reportExceptionFields(
            gamebaseException,
            this,
            emptyMap<String, Any>(),
            "Auth",
            "TemporaryWithdrawalInfo",
            "REQUEST_TEMPORARY_WITHDRAWAL"
        )
    }

    // The cancel counterpart of the request method above, with stability code
    // CANCEL_TEMPORARY_WITHDRAWAL.
    fun reportCancelTemporaryWithdrawalEvent(gamebaseException: GamebaseException?) {
        reportExceptionFields(
            gamebaseException,
            this,
            emptyMap<String, Any>(),
            "Auth",
            "TemporaryWithdrawalInfo",
            "CANCEL_TEMPORARY_WITHDRAWAL"
        )
    }

    // A null info is still put into the map, so GBTransferAccountInfo carries a null value.
    fun reportIssueTransferEvent(transferAccountInfo: TransferAccountInfo?, gamebaseException: GamebaseException?) {
        reportTransferAccount(
            gamebaseException,
            this,
            toStringMap("GBTransferAccountInfo" to transferAccountInfo),
            "ISSUE_TRANSFER"
        )
    }

    // The renew configuration is serialized with accountPassword removed before it is added to the
    // fields.
    fun reportRenewTransferEvent(
        renewConfiguration: TransferAccountRenewConfiguration?,
        transferAccountInfo: TransferAccountInfo?,
        gamebaseException: GamebaseException?
    ) {
        // Removes accountPassword from the configuration
        fun toJsonWithoutPassword(configuration: TransferAccountRenewConfiguration?): JSONObject {
            // A null configuration throws at the !! operator and, like any serialization failure,
            // returns an empty JSONObject. The report therefore carries either the configuration
            // without accountPassword or an empty object.
            return try {
                val jsonObject = JSONObject(configuration!!.toJsonString())
                jsonObject.remove("accountPassword")
                jsonObject
            } catch (e: Exception) {
                JSONObject()
            }
        }

        val customFields = toStringMap(
            "GBTransferAccountRenewConfiguration" to toJsonWithoutPassword(renewConfiguration),
            "GBTransferAccountInfo" to transferAccountInfo
        )
        reportTransferAccount(
            gamebaseException,
            this,
            customFields,
            "RENEW_TRANSFER"
        )
    }

    // The same as reportIssueTransferEvent, but tagged QUERY_TRANSFER.
    fun reportQueryTransferEvent(transferAccountInfo: TransferAccountInfo?, gamebaseException: GamebaseException?) {
        reportTransferAccount(
            gamebaseException,
            this,
            toStringMap("GBTransferAccountInfo" to transferAccountInfo),
            "QUERY_TRANSFER"
        )
    }

    // Returns whatever reportExceptionFields returns, so callers can read the built report. The
    // whole credential map is nested under GBCredential.
    fun reportLogoutEvent(gamebaseException: GamebaseException?, credential: Map<String, Any>?): Map<String, Any?> {
        val customFields = HashMap<String, Any>().apply {
            credential?.let { nonNullCredential ->
                putAll(toStringMap("GBCredential" to nonNullCredential))
            }
        }

        // The same fields are sent, but an internal call is tagged INTERNAL_LOGOUT instead of
        // LOGOUT.
        val internalCall = isInternalCall(credential)

        val stabilityCode = if (internalCall) "INTERNAL_LOGOUT" else "LOGOUT"

        return reportExceptionFields(
            gamebaseException,
            this,
            customFields,
            "Auth",
            "Logout",
            stabilityCode
        )
    }

    private fun isInternalCall(credential: Map<String, Any>?): Boolean {
        if (credential == null) {
            return false
        }
        // For example, {"is_internal_call": true} gives true, while the string "true" or a missing
        // key gives false, because the value is compared with the Boolean true.
        return credential.containsKey("is_internal_call") && credential["is_internal_call"] == true
    }

    // Fields are built from the push settings, then the optional notification options are added,
    // and the exception's fields are merged last.
    private fun reportRegisterToken(
        configuration: GamebaseToastPushInitSettings?,
        pushConfiguration: PushConfiguration?,
        options: GamebaseNotificationOptions?,
        gamebaseException: GamebaseException?
    ) {
        val customFields = toStringMap(
            "GBTCPushAppKey" to configuration?.appKey,
            "GBPushType" to configuration?.pushType,
            "GBPushConfiguration" to pushConfiguration
        ).toMutableMap()
        options?.let { nonNullOptions ->
            customFields.putAll(toStringMap("GBNotificationOptions" to nonNullOptions))
        }
        customFields.putAll(gbExceptionFieldsFunc(gamebaseException))

        // Report the permission failure without duplicates.
        if (ErrorChecker.isError(gamebaseException) && gamebaseException.code == 5) {
            // Code 5 failures get their own stability code and key under DelayConfig. The return
            // below keeps them from also being reported as REGISTER.
            ignoreDuplicatedCommand("reportRegisterTokenFailedPermission", DelayConfig()) {
                buildNoExceptionFields(
                    LogLevel.ERROR,
                    this,
                    customFields,
                    "Push",
                    null,
                    "REGISTER_FAILED_PERMISSION"
                )
            }
            return
        }

        // Any success, or any error other than code 5, clears this key, so the next code 5 failure
        // starts a fresh record.
        clearDuplicationRecord("reportRegisterTokenFailedPermission")

        // This covers success and every other failure under the single stability code REGISTER.
        reportExceptionFields(
            gamebaseException,
            this,
            customFields,
            "Push",
            null,
            "REGISTER"
        )
    }

    // Called only from onResult. termsSeq, termsVersion and the payload are always sent, and
    // termsVersion or the payload may be null.
    private fun reportUpdateTermsNoticesEvent(
        termsSeq: Int,
        termsVersion: String?,
        jsonObject: JSONObject?,
        gamebaseException: GamebaseException?
    ) {
        reportExceptionFields(
            gamebaseException,
            this,
            toStringMap(
                "GBTermsSeq" to termsSeq,
                "GBTermsVersion" to termsVersion,
                "GBUpdateTermsPayload" to jsonObject
            ),
            "Terms",
            null,
            "UPDATE_RETRY"
        )
    }

    /*
     * Stability event listener methods
     */
    override fun onUnusableObserverDetect(observerData: ObserverData) {
        // Only the type "heartbeat" with code 6 or 7 produces an entry, both at INFO. Every other
        // type or code reports nothing.
        val customFields = toStringMap(
            "GBObserverData" to observerData
        )

        when (observerData.type) {
            "heartbeat" -> {
                when (observerData.code) {
                    6 -> {
                        buildNoExceptionFields(
                            LogLevel.INFO,
                            this,
                            customFields,
                            "Event",
                            null,
                            "OBSERVER_INVALID_MEMBER"
                        )
                    }
                    7 -> {
                        buildNoExceptionFields(
                            LogLevel.INFO,
                            this,
                            customFields,
                            "Event",
                            null,
                            "OBSERVER_BANNED_MEMBER"
                        )
                    }
                }
            }
        }
    }

    // Only the types "appKickout" and "transferKickout" are logged. Other types report nothing.
    override fun onServerPush(serverPushData: ServerPushData) {
        when (serverPushData.type) {
            "appKickout" -> {
                buildNoExceptionFields(
                    LogLevel.INFO,
                    this,
                    toStringMap("GBServerPushData" to serverPushData),
                    "Event",
                    null,
                    "SERVERPUSH_APP_KICKOUT"
                )
            }
            "transferKickout" -> {
                buildNoExceptionFields(
                    LogLevel.INFO,
                    this,
                    toStringMap("GBServerPushData" to serverPushData),
                    "Event",
                    null,
                    "SERVERPUSH_TRANSFER_KICKOUT"
                )
            }
        }
    }

    // This is not an interface override. A null argument gives an empty field map, but a WARN
    // entry tagged LOGGED_OUT is still logged.
    fun onLoggedOut(eventLoggedOutData: GamebaseEventLoggedOutData?) {
        val customFields = HashMap<String, Any>().apply {
            eventLoggedOutData?.let { nonNullData ->
                putAll(toStringMap("GBEventLoggedOutData" to nonNullData))
            }
        }

        buildNoExceptionFields(
            LogLevel.WARN,
            this,
            customFields,
            "Event",
            null,
            "LOGGED_OUT"
        )
    }

    // Nothing is reported here. The user ID and provider are stored as logger user fields and in
    // preferences. Before the logger exists only the preferences are written, and a null userId or
    // provider skips its own pair.
    override fun onLoggedIn(authToken: AuthToken, providerName: String?, additionalInfo: String?) {
        val userId = authToken.userId
        if (userId != null) {
            logger?.setUserField("GBLastLoggedInUserID", userId)
            PreferencesUtil.putString("auth_last_logged_in_user_id", userId)
        }

        val lastLoggedInProvider = Gamebase.getLastLoggedInProvider()
        if (lastLoggedInProvider != null) {
            logger?.setUserField("GBLastLoggedInIDP", lastLoggedInProvider)
            PreferencesUtil.putString("auth_last_logged_in_idp", lastLoggedInProvider)
        }
    }

    // A null domain info is reported as an empty domain string.
    override fun onFallbackDomainConnectSuccess(domainInfoData: DomainInfoData?) {
        Logger.v(GamebaseInternalReport::class.java.simpleName, "onFallbackDomainConnectSuccess")
        reportChangeDomainEvent(domainInfoData?.domain ?: "")
    }

    override fun onAllDomainConnectFail(exception: GamebaseException, domainCount: Int) {
        Logger.v(GamebaseInternalReport::class.java.simpleName, "onAllDomainConnectFail")
        reportAllDomainConnectFailEvent(exception)
    }

    /**
     * Reports domain connect fail event
     *
     * @param exception exception
     */
    private fun reportAllDomainConnectFailEvent(exception: GamebaseException) {
        // The failing exception is the only data sent. The report is tagged
        // Network/DOMAIN_CONNECTION.
        reportExceptionFields(
            exception,
            this,
            emptyMap<String, Any>(),
            "Network",
            null,
            "DOMAIN_CONNECTION"
        )
    }

    /**
     * Reports the domain change event
     */
    private fun reportChangeDomainEvent(domain: String) {
        // A successful switch is reported with a null exception, so only the domain field
        // describes it.
        reportExceptionFields(
            null,
            this,
            toStringMap("GBDomain" to domain),
            "Network",
            null,
            "CHANGE_DOMAIN"
        )
    }

    // GBURL is "null" when url is null. The configuration is nested only when present.
    fun reportWebViewOpenEvent(
        url: String?,
        configuration: GamebaseWebViewConfiguration?,
        gamebaseException: GamebaseException?
    ) {
        val customFields = toStringMap("GBURL" to url.toString())
        configuration?.let { nonNullConfiguration ->
            customFields.putAll(toStringMap("GBWebViewConfiguration" to nonNullConfiguration))
        }

        reportExceptionFields(
            gamebaseException,
            this,
            customFields,
            "WebView",
            null,
            "OPEN"
        )
    }

    // The caller's fields are nested under one key, GBWebViewInfo, instead of being merged at the
    // top level.
    fun reportClosedFailedWebViewEvent(url: String?, customFields: Map<String, Any>?) {
        val reportFields = toStringMap("GBURL" to url.toString())
        customFields?.let { nonNullFields ->
            reportFields.putAll(toStringMap("GBWebViewInfo" to nonNullFields))
        }

        buildNoExceptionFields(
            LogLevel.WARN,
            this,
            reportFields,
            "WebView",
            null,
            "NATIVE_FORCE_CLOSE"
        )
    }

    // Both URLs are always sent, with "null" for a missing one. This is logged at WARN as
    // OPENED_NEW_BROWSER_BEFORE_CLOSE.
    fun reportOpenedNewBrowserBeforeClose(
        prevUrl: String?,
        curUrl: String?,
        configuration: GamebaseWebViewConfiguration?
    ) {
        val customFields = toStringMap(
            "GBPrevURL" to prevUrl.toString(),
            "GBURL" to curUrl.toString()
        )
        configuration?.let { nonNullConfiguration ->
            customFields.putAll(toStringMap("GBWebViewConfiguration" to nonNullConfiguration))
        }

        buildNoExceptionFields(
            LogLevel.WARN,
            this,
            customFields,
            "WebView",
            null,
            "OPENED_NEW_BROWSER_BEFORE_CLOSE"
        )
    }

    // Forwards the terms update result to reportUpdateTermsNoticesEvent unchanged.
    override fun onResult(
        termsSeq: Int,
        termsVersion: String?,
        updateTermsPayload: JSONObject?,
        gbException: GamebaseException?
    ) {
        reportUpdateTermsNoticesEvent(termsSeq, termsVersion, updateTermsPayload, gbException)
    }

    // This replaces the constructor value on every launching info update.
    override fun onLaunchingInfoUpdate(launchingInfo: LaunchingInfo) {
        appTypeCode = launchingInfo.appTypeCode
    }

    // Any other data type is ignored.
    override fun <T> onCoreDataUpdated(data: T) {
        if (data is GamebaseCoreDataInitializeResult) {
            onGamebaseCoreDataInitialize(data)
        }
    }

    // Only a GamebaseSystemInfoWrongChangedStoreCode is acted on, and any other data type is
    // ignored.
    override fun <T> onSystemInfoUpdated(data: T) {
        if (data is GamebaseSystemInfoWrongChangedStoreCode) {
            reportWrongChangedStoreCode(data.currStoreCode, data.newStoreCode)
        }
    }

    // Both store codes are sent as text, so a null becomes "null". This is logged at ERROR through
    // reportPurchase.
    private fun reportWrongChangedStoreCode(currentStoreCode: String?, newStoreCode: String?) {
        val customFields = toStringMap(
            "GBCurrentStoreCode" to currentStoreCode.toString(),
            "GBNewStoreCode" to newStoreCode.toString()
        )

        reportPurchase(
            LogLevel.ERROR,
            this,
            customFields,
            "WRONG_CHANGED_STORECODE"
        )
    }

    // For example, a first failure with code 3 whose cause is a GamebaseException with code
    // -4010001 sets the flag and is reported. A second identical failure finds the flag set and is
    // skipped. A success or any other error clears the flag first.
    private fun onGamebaseCoreDataInitialize(result: GamebaseCoreDataInitializeResult) {
        fun clearMaybeTerminatedServiceFlag() {
            PreferencesUtil.remove("init_failed_maybe_terminated_service")
        }

        // Returns true when the same terminated-service failure has already been seen once.
        fun isRepeatedTerminatedServiceFailure(exception: GamebaseException?): Boolean {
            if (ErrorChecker.isSuccess(exception)) {
                clearMaybeTerminatedServiceFlag()
                return false
            }
            if (exception!!.code != 3) {
                clearMaybeTerminatedServiceFlag()
                return false
            }
            val cause = exception.cause
            // A null cause gets past this check, but its causeCode is then null, which fails the
            // check below and clears the flag.
            if (cause != null && cause !is GamebaseException) {
                clearMaybeTerminatedServiceFlag()
                return false
            }
            val causeCode = (exception.cause as GamebaseException?)?.code
            if (causeCode != -4010001 && causeCode != -4010202) {
                clearMaybeTerminatedServiceFlag()
                return false
            }
            // The flag is set only on the first matching failure, and that call returns false so
            // that this first failure is still reported.
            val alreadyFailed = PreferencesUtil.getBoolean("init_failed_maybe_terminated_service", false)
            if (!alreadyFailed) {
                PreferencesUtil.setBoolean("init_failed_maybe_terminated_service", true)
            }
            return alreadyFailed
        }

        // A repeated failure of this kind skips both the duplication bookkeeping and the report.
        if (isRepeatedTerminatedServiceFailure(result.gbException)) {
            return
        }

        // A success clears the duplication record, so a later failure is reported again.
        if (ErrorChecker.isSuccess(result.gbException)) {
            clearDuplicationRecord("reportInitFailedMultipleTimes")
            return
        }

        // Every other failure goes through the shared key and RetryOptions before
        // FAILED_MULTIPLE_TIMES is logged.
        ignoreDuplicatedCommand("reportInitFailedMultipleTimes", RetryOptions()) {
            onGamebaseConfigurationWrongUsage(result.configuration, result.gbException)
        }
    }

    // An empty or null error log means success, which clears both stored values. A failure is
    // reported only when its settings and log differ from the last reported pair.
    fun onInitPurchaseRequest(appKey: String?, initSettings: JSONObject?, initRequestErrorLog: String?) {

        if (initRequestErrorLog.isNullOrEmpty()) {
            if (PreferencesUtil.contains("purchase_init_settings"))
                PreferencesUtil.remove("purchase_init_settings")

            if (PreferencesUtil.contains("purchase_init_error_log"))
                PreferencesUtil.remove("purchase_init_error_log")

            return
        }

        // The two values stored by the last reported failure are read back for the comparison
        // below.
        val storedInitSettings = PreferencesUtil.getString("purchase_init_settings", null)
        val storedInitRequestErrorLog = PreferencesUtil.getString("purchase_init_error_log", null)

        // Do not do duplicate reporting.
        if (initSettings.toString() == storedInitSettings &&
            initRequestErrorLog.toString() == storedInitRequestErrorLog) {
            return
        }

        // These are stored before reporting. A null initSettings is stored as "null", and it then
        // matches a later null the same way.
        PreferencesUtil.putString("purchase_init_settings", initSettings.toString())
        PreferencesUtil.putString("purchase_init_error_log", initRequestErrorLog.toString())

        val customFields = toStringMap(
            "GBTCIapAppKey" to appKey.toString(),
            "GBErrorLog" to initRequestErrorLog
        )
        initSettings?.let {
            customFields.putAll(toStringMap("GBPurchaseInitSettings" to it))
        }
        reportPurchase(
            LogLevel.ERROR,
            this@GamebaseInternalReport,
            customFields,
            "INIT_FAILED"
        )
    }

    // A null receipt gives an empty field map, but PURCHASE_INVALID_RECEIPT is still reported at
    // ERROR.
    fun reportInvalidReceiptEvent(receipt: PurchasableReceipt?) {
        val customFields = HashMap<String, Any>().apply {
            receipt?.let {
                putAll(toStringMap("GBPurchasableReceipt" to it))
                putAll(toStringMap("GBPrice" to it.price))
            }
        }

        reportPurchase(
            LogLevel.ERROR,
            this,
            customFields,
            "PURCHASE_INVALID_RECEIPT"
        )
    }

    // Forwards every argument except storeCode to reportPurchaseEvent.
    override fun onRequestPurchase(
        iapAppKey: String,
        storeCode: String,
        itemSeq: Long?,
        gamebaseProductId: String?,
        payload: String?,
        receipt: PurchasableReceipt?,
        userLevel: Int?,
        gamebaseException: GamebaseException?
    ) {
        reportPurchaseEvent(iapAppKey, itemSeq, gamebaseProductId, payload, receipt, userLevel, gamebaseException)
    }

    // GBTCIapAppKey is always sent. Each optional value is added only when non-null, with itemSeq
    // and userLevel turned into text. A receipt adds four fields.
    private fun reportPurchaseEvent(
        iapAppKey: String,
        itemSeq: Long?,
        gamebaseProductId: String?,
        payload: String?,
        receipt: PurchasableReceipt?,
        userLevel: Int?,
        gamebaseException: GamebaseException?
    ) {
        val customFields = toStringMap("GBTCIapAppKey" to iapAppKey)
        itemSeq?.let {
            customFields.putAll(toStringMap("GBItemSeq" to it.toString()))
        }
        gamebaseProductId?.let {
            customFields.putAll(toStringMap("GBGamebaseProductId" to it))
        }
        payload?.let {
            customFields.putAll(toStringMap("GBPurchasePayload" to it))
        }
        receipt?.let {
            customFields.putAll(toStringMap("GBPaymentSeq" to it.paymentSeq))
            customFields.putAll(toStringMap("GBPurchaseType" to it.purchaseType))
            customFields.putAll(toStringMap("GBPurchasableReceipt" to it))
            customFields.putAll(toStringMap("GBPrice" to it.price))
        }
        userLevel?.let {
            customFields.putAll(toStringMap("GBTAAUserLevel" to it.toString()))
        }

        reportPurchaseWithException(
            gamebaseException,
            this,
            customFields,
            "PURCHASE"
        )
    }

    // A success clears the failure record. A failure is reported through the same key under
    // BackoffConfig.
    override fun onItemListPurchasable(
        iapAppKey: String,
        purchaseInitSettings: JSONObject?,
        gbException: GamebaseException?
    ) {
        if (ErrorChecker.isSuccess(gbException)) {
            clearDuplicationRecord("reportItemListPurchasableFailed")
            return
        }

        ignoreDuplicatedCommand("reportItemListPurchasableFailed", BackoffConfig()) {
            reportItemListPurchasableFailed(iapAppKey, purchaseInitSettings, gbException)
        }
    }

    // The init settings are added only when present. The stability code ITEM_LIST comes with the
    // exception.
    private fun reportItemListPurchasableFailed(
        iapAppKey: String,
        purchaseInitSettings: JSONObject?,
        gbException: GamebaseException?
    ) {
        val customFields = toStringMap("GBTCIapAppKey" to iapAppKey)
        purchaseInitSettings?.let {
            customFields.putAll(toStringMap("GBPurchaseInitSettings" to it))
        }

        reportPurchaseWithException(
            gbException,
            this,
            customFields,
            "ITEM_LIST"
        )
    }

    // An error is reported as CONSUMABLE_LIST under its key. A success clears that key and logs
    // CONSUMABLE_LIST_NOT_EMPTY at INFO only if something is still unconsumed.
    override fun onItemListOfNotConsumed(
        iapAppKey: String,
        receipt: PurchasableReceiptBase?,
        receiptList: List<PurchasableReceipt>?,
        gamebaseException: GamebaseException?
    ) {

        val customFields = toStringMap("GBTCIapAppKey" to iapAppKey)
        receipt?.let {
            customFields.putAll(toStringMap("GBPurchasableReceipt" to it))
        }

        if (receiptList.isNullOrEmpty() == false) {
            customFields.putAll(toStringMap("GBPurchasableReceipts" to receiptList))
        }

        if (ErrorChecker.isError(gamebaseException)) {
            ignoreDuplicatedCommand("onItemListOfNotConsumed", BackoffConfig()) {
                reportPurchaseWithException(
                    gamebaseException,
                    this,
                    customFields,
                    "CONSUMABLE_LIST"
                )
            }

            return
        }

        clearDuplicationRecord("onItemListOfNotConsumed")

        // For example, a success with a null receipt and an empty list gives false, and nothing is
        // logged.
        val shouldReport = when {
            receipt != null -> true
            receiptList.isNullOrEmpty() == false -> true
            else -> false
        }

        if (shouldReport) {
            reportPurchase(
                LogLevel.INFO,
                this@GamebaseInternalReport,
                customFields,
                "CONSUMABLE_LIST_NOT_EMPTY"
            )
        }
    }

    // Passes the push init result straight to reportRegisterToken.
    override fun onPushInitResult(
        initSettings: GamebaseToastPushInitSettings?,
        pushConfiguration: PushConfiguration?,
        options: GamebaseNotificationOptions?,
        gamebaseException: GamebaseException?
    ) {
        reportRegisterToken(initSettings, pushConfiguration, options, gamebaseException)
    }

    // Map plus returns a new map in which the exception's fields win over GBConfiguration on a key
    // clash.
    fun onGamebaseConfigurationWrongUsage(
        gbConfiguration: GamebaseConfiguration,
        exception: GamebaseException?
    ) {
        buildNoExceptionFields(
            LogLevel.WARN,
            this,
            toStringMap("GBConfiguration" to gbConfiguration) + gbExceptionFieldsFunc(exception),
            "Init",
            null,
            "FAILED_MULTIPLE_TIMES"
        )
    }

    /*
     * Analytics event reports
     */
    /**
     * Reports the game user data event
     *
     * @param level    User level to report
     * @param userData Game user data
     */
    override fun onSetGameUserData(level: Int?, userData: GameUserData?, gamebaseException: GamebaseException?) {
        // A null level is sent as "null". This is logged at DEBUG, so report() drops it unless the
        // configured log level's value is no higher than DEBUG's.
        val customFields = toStringMap("GBTAAUserLevel" to level.toString())
        userData?.let {
            customFields.putAll(toStringMap("GBGameUserData" to it))
        }

        reportStabilityEvent(
            gamebaseException,
            LogLevel.DEBUG,
            this@GamebaseInternalReport,
            customFields,
            "TAA",
            null,
            "SET_GAME_USER_DATA"
        )
    }

    /**
     * Reports the level up event
     *
     * @param level       User level to report
     * @param levelUpData Level up data
     */
    override fun onTraceLevelUp(level: Int?, levelUpData: LevelUpData?, gamebaseException: GamebaseException?) {
        // Built the same way as onSetGameUserData, but with the level up data and the stability
        // code TRACE_LEVEL_UP.
        val customFields = toStringMap("GBTAAUserLevel" to level.toString())
        levelUpData?.let {
            customFields.putAll(toStringMap("GBLevelUpData" to it))
        }

        reportStabilityEvent(
            gamebaseException,
            LogLevel.DEBUG,
            this@GamebaseInternalReport,
            customFields,
            "TAA",
            null,
            "TRACE_LEVEL_UP"
        )
    }

    /**
     * Reports the user level reset event
     *
     * @param category The additional message to report
     */
    override fun onResetUserLevel(category: String?) {
        // The category is sent as GBAdditionalMessage, with "null" when absent. No exception is
        // involved.
        val customFields = toStringMap("GBAdditionalMessage" to category.toString())

        buildNoExceptionFields(
            LogLevel.DEBUG,
            this@GamebaseInternalReport,
            customFields,
            "TAA",
            null,
            "RESET_USER_LEVEL"
        )
    }

    /**
     * Reports the purchase complete event
     *
     * @param level User level to report
     */
    override fun onPurchaseCompleted(level: Int?, paymentSeq: String, gamebaseException: GamebaseException?) {
        // Both fields are always present. paymentSeq is non-null, and the level may be "null".
        reportStabilityEvent(
            gamebaseException,
            LogLevel.DEBUG,
            this@GamebaseInternalReport,
            toStringMap("GBTAAUserLevel" to level.toString(), "GBPaymentSeq" to paymentSeq),
            "TAA",
            null,
            "PURCHASE_COMPLETE"
        )
    }

    /**
     * Runs [func] once the initialization has finished, waiting up to 2 seconds.
     */
    fun post(func: (GamebaseInternalReport) -> Unit) {
        // For example, while the status stays ASYNC_INITIALIZING, the loop sleeps 14 times of 150
        // ms (2100 ms), because 1950 is still below 2000.
        fun shouldWait(status: InitStatus, elapsed: Long, timeout: Long): Boolean {
            return status == InitStatus.ASYNC_INITIALIZING && elapsed < timeout
        }

        fun isInitialized(status: InitStatus): Boolean = status == InitStatus.INITIALIZED

        // func runs on an AppScope coroutine, not on the caller's thread, so post returns before
        // func runs.
        AppScope.launchNamed("GamebaseInternalReport.post") {
            val timeout = 2000L
            val interval = 150L
            var elapsed = 0L
            while (shouldWait(initStatus.get(), elapsed, timeout)) {
                delay(interval)
                elapsed += interval
            }
            // If initialization is still running after the wait, func is dropped silently and
            // never retried.
            if (isInitialized(initStatus.get())) {
                func(this@GamebaseInternalReport)
            }
        }
    }

    /*
     * Stability event log methods
     */
    fun report(
        logLevel: LogLevel,
        category: String,
        stabilityCode: String,
        customFields: Map<String, Any?>
    ): Map<String, Any> {

        // Checks if waiting for the initialization should continue based on status and elapsed time.
        fun shouldRetryInitialization(status: InitStatus?, elapsedTime: Long, timeout: Long): Boolean {
            // Only ASYNC_INITIALIZING can cause a wait, so NOT_INITIALIZED and INITIALIZED both
            // run the task at once.
            return when (status) {
                InitStatus.ASYNC_INITIALIZING -> elapsedTime < timeout
                else -> false
            }
        }

        // For example, isUseFlag false with isUseFlagSpecificUser true still passes the flag
        // check. The entry is then kept only if its level value reaches that of the configured
        // logLevel.
        fun isReportable(status: InitStatus, stability: LaunchingStability?, level: LogLevel): Boolean {
            if (status != InitStatus.INITIALIZED) {
                return false
            }
            if (stability == null) {
                return false
            }
            if (!stability.isUseFlag && !stability.isUseFlagSpecificUser) {
                return false
            }
            return level.value >= LogLevel.toLogLevel(stability.logLevel).value
        }

        // The logger and stability are read when the task runs, not when report() was called, so a
        // deferred task sees what initialization produced.
        val task = Runnable {
            val reportLogger = logger
            if (reportLogger != null && isReportable(initStatus.get(), launchingStability, logLevel)) {
                // Each level maps to the ReportLogger method of the same name.
                when (logLevel) {
                    LogLevel.DEBUG -> reportLogger.debug(category, stabilityCode, customFields)
                    LogLevel.INFO -> reportLogger.info(category, stabilityCode, customFields)
                    LogLevel.WARN -> reportLogger.warn(category, stabilityCode, customFields)
                    LogLevel.ERROR -> reportLogger.error(category, stabilityCode, customFields)
                    LogLevel.FATAL -> reportLogger.fatal(category, stabilityCode, customFields)
                }
            }
        }

        // The task is deferred only while initialization is still running. Each deferred call
        // waits up to 5000 ms of its own; elapsedTime keeps the longest wait, which no shown code
        // resets. Once one call has waited 5000 ms, later calls run at once and are dropped by
        // isReportable if initialization has not finished.
        if (shouldRetryInitialization(initStatus.get(), elapsedTime, 5000L)) {
            // The do-while always sleeps at least once. With initialization never finishing, it
            // runs 25 times of 200 ms and stops when waited reaches 5000.
            AppScope.launchNamed("GamebaseInternalReport.report") {
                var waited = 0L
                do {
                    // Wait for next check
                    delay(200L)

                    // Update elapsed time
                    waited += 200L
                    // This records the longest wait any deferred call has seen, and that value
                    // decides whether later calls defer.
                    elapsedTime = maxOf(elapsedTime, waited)
                } while (shouldRetryInitialization(initStatus.get(), waited, 5000L))
                // Exit loop if initialization completed or max time exceeded

                task.run()
            }
        } else {
            // Runs synchronously on the caller's thread.
            task.run()
        }

        // The returned map only describes the request. It is returned at once, even when the entry
        // is deferred or later dropped.
        return mapOf(
            "logLevel" to logLevel,
            "category" to category,
            "stabilityCode" to stabilityCode,
            "customFields" to customFields,
        )
    }
}
