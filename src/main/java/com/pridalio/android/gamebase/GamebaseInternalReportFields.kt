/*
 * Builds the field maps for stability reports on auth, purchase and general events, and hands them
 * to GamebaseInternalReport.report. Every path goes through buildFullReportFields. It composes a
 * stability code from curried functions over a body and a category. A result suffix is added when
 * an exception is passed. It then merges fixed device fields, per-call system and preference
 * fields, caller extras, exception fields and version fields into one map. gameInfoFields is
 * shared state: initGameInfo fills it and fixedFieldsLazy copies it once, on the first report, so
 * game info set later never appears in reports.
 */
package com.pridalio.android.gamebase

import android.content.Context
import com.pridalio.android.gamebase.base.GamebaseException
import com.pridalio.android.gamebase.base.JsonUtil
import com.pridalio.android.gamebase.base.PreferencesUtil
import com.pridalio.android.gamebase.base.ValueObject
import com.pridalio.android.gamebase.internalreport.ignoreDuplicatedCommand
import util.ErrorChecker
import stabilitylogger.LogLevel
import org.json.JSONArray
import org.json.JSONObject
import duplication.RetryOptions
import java.util.Locale

/**
 * Written only by initGameInfo and read only when fixedFieldsLazy is first evaluated, so entries
 * added after the first report are ignored.
 */
private val gameInfoFields = hashMapOf<String, String>()

/**
 * Rebuilt on every report, unlike the fixed fields, because login, zone and network state can
 * change between calls. A null or failed preference read becomes the string "null" through
 * toString, so those keys are still sent.
 */
private fun getStabilityFields(stabilityCode: String): Map<String, Any?> {
    val lastLoggedInUserId = try {
        PreferencesUtil.getString("auth_last_logged_in_user_id", null)
    } catch (ignored: Exception) {
        null
    }

    val lastLoggedIdp = try {
        PreferencesUtil.getString("auth_last_logged_in_idp", null)
    } catch (ignored: Exception) {
        null
    }

    // Without the system flag, the last stored zone is used, falling back to "real" when it is
    // missing or unreadable; either way the value is uppercased, e.g. "real" becomes "REAL".
    val zoneType = if (GamebaseCoreProvider.getInstance().isZoneTypeFromSystem) {
        GamebaseSystemInfo.getInstance().zoneType
    } else {
        try {
            PreferencesUtil.getString(
                "init_last_user_zone_type",
                "real" // default
            ) ?: "real"
        } catch (ignored: Exception) {
            "real" // default
        }
    }

    // Null values are dropped here by toStringMap, and the JSONArray value is sent under the key
    // "txtGBNetworkCapabilities" as its JSON text.
    return toStringMap(
        "GBStabilityCode" to stabilityCode,
        "GBProjectAppID" to GamebaseSystemInfo.getInstance().appId,
        "GBAppClientVersion" to GamebaseSystemInfo.getInstance().appVersion.toString(),
        "GBServerAPIVersion" to GamebaseSystemInfo.getInstance().serverApiVersion,
        "GBLaunchingZone" to zoneType.uppercase(Locale.ROOT),
        "GBGameEngine" to GamebaseSystemInfo.getInstance().gameEngine.toString(),
        "GBGuestUUID" to GamebaseSystemInfo.getInstance().guestUUID,
        "GBDeviceKey" to GamebaseSystemInfo.getInstance().deviceKey,
        "GBDeviceLanguageCode" to GamebaseSystemInfo.getInstance().deviceLanguageCode.toString(),
        "GBDisplayLanguageCode" to GamebaseSystemInfo.getInstance().displayLanguageCode,
        "GBCountryCodeDevice" to GamebaseSystemInfo.getInstance().countryCodeOfDevice,
        "GBStoreCode" to GamebaseSystemInfo.getInstance().storeCode.toString(),
        "GBNetworkType" to GamebaseSystemInfo.getInstance().networkName.toString().uppercase(Locale.ROOT),
        "GBCarrier" to GamebaseSystemInfo.getInstance().carrierName.toString(),
        "GBLastLoggedInUserID" to lastLoggedInUserId.toString(),
        "GBLastLoggedInIDP" to lastLoggedIdp.toString(),
        "GBNetworkCapabilities" to JSONArray(GamebaseSystemInfo.getInstance().networkCapabilities)
    )
}

/**
 * Checked in order: SUCCESS when isSuccess holds, else CANCELED when isCanceled holds, else
 * FAILED.
 */
private val stabilityCodeSuffixFunc: (GamebaseException?) -> String = { gamebaseException ->
    when {
        ErrorChecker.isSuccess(gamebaseException) -> "SUCCESS"
        ErrorChecker.isCanceled(gamebaseException) -> "CANCELED"
        else -> "FAILED"
    }
}

/**
 * Curried as body then category. Example: body "Login", category "Auth" gives "GB_Auth_Login",
 * uppercased to "GB_AUTH_LOGIN".
 */
internal val standardStabilityCodeFunc: (String) -> (String) -> String = { stabilityBody ->
    { category -> ("GB_$category" + "_$stabilityBody").uppercase() }
}

/**
 * Appends the result suffix to the body before the category is applied. Example: a failed
 * exception, body "Login", category "Auth" gives "GB_AUTH_LOGIN_FAILED".
 */
private val stabilityCodeFuncWithException: (GamebaseException?) -> (String) -> (String) -> String =
    { gamebaseException ->
        { stabilityBody ->
            val stabilityCodeSuffix = stabilityCodeSuffixFunc(gamebaseException)
            standardStabilityCodeFunc("$stabilityBody" + "_$stabilityCodeSuffix")
        }
    }

/**
 * Ignores the category argument and always uses the IAP prefix, e.g. body "Consume" gives
 * "GB_IAP_CONSUME".
 */
private val purchaseStabilityCodeFunc: (String) -> (String) -> String = { stabilityBody ->
    { _ -> "GB_IAP_$stabilityBody".uppercase() }
}

/**
 * Same suffixing as stabilityCodeFuncWithException but with the IAP prefix, e.g. a canceled
 * "Consume" gives "GB_IAP_CONSUME_CANCELED".
 */
private val purchaseStabilityCodeFuncWithException: (GamebaseException?) -> (String) -> (String) -> String =
    { gamebaseException ->
        { stabilityBody ->
            val stabilityCodeSuffix = stabilityCodeSuffixFunc(gamebaseException)
            purchaseStabilityCodeFunc("$stabilityBody" + "_$stabilityCodeSuffix")
        }
    }

/**
 * The non-success branch dereferences the exception with !!, so it relies on any non-success
 * result carrying a non-null exception. The exception itself is stored as text under
 * "txtGBException".
 */
internal val gbExceptionFieldsFunc: (GamebaseException?) -> Map<String, String> =
    { gamebaseException ->
        // If success, return empty map
        if (ErrorChecker.isSuccess(gamebaseException)) {
            hashMapOf()
        } else {
            val exceptionFields = toStringMap(
                "GBException" to gamebaseException!!,
                "GBErrorCode" to gamebaseException.code,
                "GBErrorDomain" to gamebaseException.domain
            )
            // Only set when a cause exists. A cause that is not a GamebaseException gets detail
            // code "-1", and a null cause message becomes the string "null".
            gamebaseException.cause?.let { cause ->
                exceptionFields.putAll(toStringMap("GBDetailErrorMessage" to cause.message.toString()))
                exceptionFields.putAll(
                    if (cause is GamebaseException) {
                        toStringMap("GBDetailErrorCode" to cause.code.toString())
                    } else {
                        toStringMap("GBDetailErrorCode" to "-1")
                    }
                )
            }
            if (ErrorChecker.isCanceled(gamebaseException)) {
                exceptionFields.putAll(toStringMap("GBIsUserCanceled" to "Y"))
            }
            if (ErrorChecker.isExternalLibraryError(gamebaseException)) {
                exceptionFields.putAll(toStringMap("GBIsExternalLibraryError" to "Y"))
            }
            exceptionFields
        }
    }

/**
 * Evaluated once, on the first report, and then reused. The map is mutable, so the game info
 * entries can be copied into it.
 */
private val fixedFieldsLazy = lazy {
    val fields = toStringMap(
        "GBPlatform" to GamebaseSystemInfo.getInstance().osCode.uppercase(),
        "GBDeviceModel" to GamebaseSystemInfo.getInstance().deviceModel.toString(),
        "GBNativeSDKVersion" to GamebaseSystemInfo.getInstance().sdkVersion,
        "GBCountryCodeUSIM" to GamebaseSystemInfo.getInstance().countryCodeOfUSIM
    )

    gameInfoFields.forEach {
        fields[it.key] = it.value
    }

    return@lazy fields
}

/**
 * Canceled results are logged at INFO like successes; only other failures are logged at ERROR.
 */
private val logLevelFunc: (GamebaseException?) -> LogLevel = { gamebaseException ->
    when {
        ErrorChecker.isSuccess(gamebaseException) -> LogLevel.INFO
        ErrorChecker.isCanceled(gamebaseException) -> LogLevel.INFO
        else -> LogLevel.ERROR
    }
}

// Build GB fields with exception and log/report it
internal fun buildFullReportFields(
    gamebaseException: GamebaseException?,
    logLevel: LogLevel,
    stabilityCodeFunc: (String) -> (String) -> String,
    gamebaseInternalReport: GamebaseInternalReport,
    extraFields: Map<String, Any?>,
    category: String,
    subCategory: String?,
    stabilityBody: String
): Map<String, Any?> {
    // Applies the body first and the category second, matching the curried stability-code lambdas
    // above.
    val stabilityCode = stabilityCodeFunc(stabilityBody)(category)
    val subCategoryFieldMap = hashMapOf<String, Any?>().apply {
        subCategory?.let {
            this.putAll(toStringMap("GBSubCategory1" to it))
        }
    }

    val internalReportVersionFieldMap: Map<String, Any?> =
        hashMapOf<String, Any?>().apply {
            this.putAll(toStringMap("GBInternalReportVersion" to gamebaseInternalReport.getAppKeyVersion()))
        }

    // The GBProjectTypeCode field is added only when the report instance has a non-null
    // appTypeCode; otherwise an empty map is merged in.
    val projectTypeCodeFieldMap: Map<String, Any?> =
        gamebaseInternalReport.appTypeCode?.let {
            hashMapOf<String, Any?>().apply {
                this.putAll(toStringMap("GBProjectTypeCode" to it))
            }
        } ?: hashMapOf()

    // Kotlin map + lets the right-hand map win on duplicate keys. Caller extras can therefore
    // override stability fields. Exception, version and project-type fields override everything
    // before them. The result is whatever report returns.
    return gamebaseInternalReport.report(
        logLevel,
        category,
        stabilityCode,
        fixedFieldsLazy.value +
                getStabilityFields(stabilityCode) +
                extraFields +
                subCategoryFieldMap +
                gbExceptionFieldsFunc(gamebaseException) +
                internalReportVersionFieldMap +
                projectTypeCodeFieldMap
    )
}

/**
 * Derives both the log level and the result suffix from the same exception, so a canceled call is
 * logged at INFO with a _CANCELED code.
 */
internal fun reportExceptionFields(
    gamebaseException: GamebaseException?,
    gamebaseInternalReport: GamebaseInternalReport,
    extraFields: Map<String, Any?>,
    category: String,
    subCategory: String?,
    stabilityBody: String
): Map<String, Any?> {
    return buildFullReportFields(
        gamebaseException,
        logLevel = logLevelFunc(gamebaseException),
        stabilityCodeFunc = stabilityCodeFuncWithException(gamebaseException),
        gamebaseInternalReport,
        extraFields,
        category,
        subCategory,
        stabilityBody
    )
}

/**
 * Fixes the category to "Auth" and the sub-category to "TransferAccount"; the returned map is
 * discarded.
 */
internal fun reportTransferAccount(
    gamebaseException: GamebaseException?,
    gamebaseInternalReport: GamebaseInternalReport,
    extraFields: Map<String, Any?>,
    stabilityBody: String
) {
    reportExceptionFields(gamebaseException, gamebaseInternalReport, extraFields, "Auth", "TransferAccount", stabilityBody)
}

/**
 * Puts provider_name first, so a provider_name key inside extraFields replaces the passed
 * providerName. Nested values such as maps and JSONObjects are kept as objects. Every other value,
 * null included, becomes its toString text, e.g. null becomes "null".
 */
internal fun reportWithProvider(
    gamebaseException: GamebaseException?,
    providerName: String,
    extraFields: Map<String, Any?>?,
    key: String,
    gamebaseInternalReport: GamebaseInternalReport,
    subCategory: String,
    stabilityBody: String
) {
    val mutableExtraFields = hashMapOf<String, Any?>()
    mutableExtraFields.putAll(toStringMap("provider_name" to providerName))
    extraFields?.let {
        mutableExtraFields.putAll(it.mapValues { entry ->
            entry.value.takeIf { value -> isNestedValue(value) } ?: entry.value.toString()
        })
    }
    
    reportAuth(
        gamebaseException,
        mutableExtraFields,
        key,
        gamebaseInternalReport,
        subCategory,
        stabilityBody
    )
}

/**
 * Reads the provider name back from the extras. When that key is absent the value is the string
 * "null"; with no extras at all it is "". The name is stored under the caller-chosen key.
 */
internal fun reportAuth(
    gamebaseException: GamebaseException?,
    extraFields: Map<String, Any?>?,
    key: String,
    gamebaseInternalReport: GamebaseInternalReport,
    subCategory: String,
    stabilityBody: String
) {
    val providerName = if (extraFields != null) extraFields["provider_name"].toString() else ""

    val extraFieldsWithKey = hashMapOf<String, Any?>().apply {
        putAll(toStringMap(key to providerName))
        if (extraFields != null) {
            val extraFieldsMutableMap = extraFields.toMutableMap()
            // Forcing-mapping entries are lifted into their own top-level fields and removed from
            // the copy, so they do not appear inside the credential JSON.
            if (extraFieldsMutableMap.containsKey("GBForcingMappingKey")) {
                putAll(
                    toStringMap(
                        "GBForcingMappingKey" to extraFieldsMutableMap["GBForcingMappingKey"]
                    )
                )
                extraFieldsMutableMap.remove("GBForcingMappingKey")
            }
            if (extraFieldsMutableMap.containsKey("GBForcingMappingTicket")) {
                putAll(
                    toStringMap(
                        "GBForcingMappingTicket" to extraFieldsMutableMap["GBForcingMappingTicket"]
                    )
                )
                extraFieldsMutableMap.remove("GBForcingMappingTicket")
            }
            // The value is a Map, so toStringMap stores it as JSON text under "txtGBCredential".
            // An empty map is still sent, and provider_name from reportWithProvider stays inside
            // it.
            putAll(toStringMap("GBCredential" to extraFieldsMutableMap))

            // thirdIdPCode is copied to GBLoginThirdIDPCode but is not removed from the credential
            // map sent above.
            extraFieldsMutableMap["thirdIdPCode"]?.let {
                putAll(toStringMap(
                    "GBLoginThirdIDPCode" to it.toString()
                ))
            }
        }
    }

    reportExceptionFields(
        gamebaseException,
        gamebaseInternalReport,
        extraFieldsWithKey,
        "Auth",
        subCategory,
        stabilityBody
    )
}

/**
 * Like reportExceptionFields but with IAP-prefixed codes, the category fixed to "Purchase" and no
 * sub-category.
 */
internal fun reportPurchaseWithException(
    gamebaseException: GamebaseException?,
    gamebaseInternalReport: GamebaseInternalReport,
    extraFields: Map<String, Any?>,
    stabilityBody: String
) {
    buildFullReportFields(
        gamebaseException,
        logLevelFunc(gamebaseException),
        purchaseStabilityCodeFuncWithException(gamebaseException),
        gamebaseInternalReport,
        extraFields,
        "Purchase",
        subCategory = null,
        stabilityBody
    )
}

/**
 * The caller chooses the log level, and the stability code gets no result suffix because the plain
 * standard function is used.
 */
internal fun buildNoExceptionFields(
    logLevel: LogLevel,
    gamebaseInternalReport: GamebaseInternalReport,
    extraFields: Map<String, Any?>,
    category: String,
    subCategory: String?,
    stabilityBody: String
): Map<String, Any?> {
    return buildFullReportFields(
        gamebaseException = null,
        logLevel,
        standardStabilityCodeFunc,
        gamebaseInternalReport,
        extraFields,
        category,
        subCategory,
        stabilityBody
    )
}

/**
 * Purchase report with no exception: the code is "GB_IAP_" plus the body, with no result suffix,
 * and the log level comes from the caller.
 */
internal fun reportPurchase(
    logLevel: LogLevel,
    gamebaseInternalReport: GamebaseInternalReport,
    extraFields: Map<String, Any?>,
    stabilityBody: String
) {
    buildFullReportFields(
        gamebaseException = null,
        logLevel,
        purchaseStabilityCodeFunc,
        gamebaseInternalReport,
        extraFields,
        "Purchase",
        subCategory = null,
        stabilityBody
    )
}

/**
 * JSONArray and collections are not counted here, so reportWithProvider turns them into their
 * toString text before toStringMap sees them.
 */
private fun isNestedValue(value: Any?): Boolean {
    return when {
        value == null -> false
        value is ValueObject -> true
        value is JSONObject -> true
        value is GamebaseException -> true
        value is Map<*, *> -> true
        else -> false
    }
}

/**
 * Returns a new mutable HashMap of string values and drops pairs whose value is null. Structured
 * values get a "txt" key prefix: maps become JSON via JsonUtil, and the other listed types their
 * toString. Example: "GBCredential" to mapOf("a" to 1) becomes "txtGBCredential" with JSON text.
 * Duplicate keys keep the last pair through toMap.
 */
internal fun toStringMap(vararg fieldPairs: Pair<String, Any?>): HashMap<String, String> {
    return hashMapOf<String, String>().also {
        val res = fieldPairs.filter { it.second != null }.map { field ->
            when (field.second) {
                is ValueObject, is JSONObject, is JSONArray, is GamebaseException, is Collection<*> -> {
                    ("txt" + field.first) to field.second.toString()
                }
                is Map<*, *> -> {
                    ("txt" + field.first) to JsonUtil.toJSONString(field.second)
                }
                else -> {
                    field.first to field.second.toString()
                }
            }
        }.toMap()
        it.putAll(res)
    }
}

/**
 * Same as reportExceptionFields except that the caller supplies the log level instead of deriving
 * it from the exception.
 */
internal fun reportStabilityEvent(
    gamebaseException: GamebaseException?,
    logLevel: LogLevel,
    gamebaseInternalReport: GamebaseInternalReport,
    extraFields: Map<String, Any?>,
    category: String,
    subCategory: String?,
    stabilityBody: String
) {
    buildFullReportFields(
        gamebaseException,
        logLevel,
        stabilityCodeFuncWithException(gamebaseException),
        gamebaseInternalReport,
        extraFields,
        category,
        subCategory,
        stabilityBody
    )
}

/**
 * Falls back to a freshly created report when the provider has none. When no context exists
 * either, createReport returns null and nothing is sent.
 */
fun reportErrorLog(errorLog: String) {
    val gpBase = GamebaseCoreProvider.getInstance()
    var gamebaseInternalReport: GamebaseInternalReport? = gpBase.internalReport
    if (gamebaseInternalReport == null) {
        gamebaseInternalReport = createReport()
    }
    gamebaseInternalReport?.reportPreferencesEncryptionForceDeleted(errorLog)
}

/**
 * Same fallback as reportErrorLog; message, detail and exception are passed through unchanged.
 */
fun reportError(message: String?, detailError: String? = null, gamebaseException: GamebaseException? = null) {
    val gpBase = GamebaseCoreProvider.getInstance()
    var gamebaseInternalReport: GamebaseInternalReport? = gpBase.internalReport
    if (gamebaseInternalReport == null) {
        gamebaseInternalReport = createReport()
    }
    gamebaseInternalReport?.reportPreferencesEncryptionError(message, detailError, gamebaseException)
}

/**
 * Returns null when no report instance could be obtained; otherwise it returns the result of the
 * report's reportEvent.
 */
fun reportEvent(message: String?, detailError: String?, gamebaseException: GamebaseException? = null, info: JSONObject? = null): Unit? {
    val gpBase = GamebaseCoreProvider.getInstance()
    var gamebaseInternalReport: GamebaseInternalReport? = gpBase.internalReport
    if (gamebaseInternalReport == null) {
        gamebaseInternalReport = createReport()
    }
    return gamebaseInternalReport?.reportEvent(message, detailError, gamebaseException, info)
}

/**
 * The command key includes funcName, and funcName is sent as the message with errorLog as the
 * detail.
 */
fun reportVersionMismatched(funcName: String, errorLog: String) {
    ignoreDuplicatedCommand("reportVersionMismatched.$funcName", RetryOptions()) {
        reportEvent(funcName, errorLog)
    }
}

/**
 * Returns null without a context. The instance gets the current system zone type and a null
 * appTypeCode argument.
 */
internal fun createReport(context: Context? = GamebaseCoreProvider.getInstance().context): GamebaseInternalReport? {
    return context?.let {
        GamebaseInternalReport(
            it,
            null,
            zoneType = GamebaseSystemInfo.getInstance().zoneType,
            appTypeCode = null
        )
    }
}

/**
 * Stores the package name as GBGameID and the app label as GBGameName. A failed label lookup is
 * swallowed and leaves GBGameName unset. This must run before the first report, since
 * fixedFieldsLazy copies these entries only once.
 */
internal fun initGameInfo(context: Context) {
    context.applicationInfo.packageName?.let {
        gameInfoFields["GBGameID"] = it
    }
    try {
        gameInfoFields["GBGameName"] =
            context.resources.getString(context.applicationInfo.labelRes)
    } catch (e: Exception) {
    }
}
