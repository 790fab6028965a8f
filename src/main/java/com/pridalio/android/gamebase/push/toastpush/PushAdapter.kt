/*
 * Adapts the Gamebase push calls to the CloudPush and PushNotification libraries for one push
 * type. initialize must run first: it maps the zone, stores a PushConfig builder holding the app
 * key, and checks the SDK version against the push-type module found by reflection and against
 * this adapter. Every later query, register and unregister call builds a config from that builder
 * and passes it to CloudPush.initialize before its own CloudPush call. Each result reaches the
 * caller's callback, with the value on success and a GamebaseException on failure.
 */
package com.pridalio.android.gamebase.push.toastpush

import android.app.Activity
import android.content.Context
import android.os.Build

import androidx.annotation.Keep

import com.pridalio.android.gamebase.Gamebase
import com.pridalio.android.gamebase.base.GamebaseError
import com.pridalio.android.gamebase.base.GamebaseException
import com.pridalio.android.gamebase.base.PreferencesUtil
import com.pridalio.android.gamebase.base.log.Logger
import com.pridalio.android.gamebase.base.push.GamebaseToastPushInitSettings
import com.pridalio.android.gamebase.base.push.GamebaseToastPushable
import com.pridalio.android.gamebase.base.push.PushConfiguration
import com.pridalio.android.gamebase.base.push.Pushable
import com.pridalio.android.gamebase.base.push.data.GamebaseNotificationOptions
import com.pridalio.android.gamebase.base.push.data.GamebasePushTokenInfo
import com.pridalio.android.gamebase.reportEvent
import com.pridalio.android.gamebase.reportVersionMismatched

import pushclient.CloudPush
import pushclient.PushAgreement
import pushclient.PushResult
import pushclient.PushConfig

import core.ZoneType

import notification.PushNotification
import notification.NhnNotificationOptions

import zone.ZoneUtil

import app.util2.TextUtils

import pushnotification.toGamebasePushTokenInfo
import pushnotification.toGamebaseOptions
import pushnotification.toNhnCloudOptions

@Keep
class PushAdapter(private val mPushType: String) : GamebaseToastPushable {
    companion object {
        private const val TAG = "PushAdapter"
    }

    /**
     * Null until initialize runs, and initialize replaces it on each call. registerToken sets the
     * display language on this same builder, and every config passed to CloudPush is built from
     * it.
     */
    private var toastConfigBuilder: PushConfig.Builder? = null

    override fun createNotificationChannel(context: Context) {
        // Runs only on Android 13 (API 33) and later, and only when PushNotification reports no
        // channel yet, so a second call leaves an existing channel alone.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && PushNotification.getChannel(context) == null) {
            PushNotification.createChannel(context)
        }
    }

    /**
     * When no options are stored, the library's default options are used instead, and the copy
     * built from them is converted to the Gamebase form.
     */
    override fun getNotificationOptions(context: Context): GamebaseNotificationOptions {
        return (PushNotification.getOptions(context) ?: NhnNotificationOptions.newDefaultOptions())
            .builder().build().toGamebaseOptions(context)
    }

    override fun initialize(activity: Activity, gamebasePushInitSettings: GamebaseToastPushInitSettings): GamebaseException? {
        Logger.d(TAG, "initialize(${gamebasePushInitSettings.appKey})")

        // Any zone string that is neither real nor alpha maps to DEV.
        val zoneType = when {
            ZoneUtil.isReal(gamebasePushInitSettings.zoneType) -> ZoneType.REAL
            ZoneUtil.isAlpha(gamebasePushInitSettings.zoneType) -> ZoneType.ALPHA
            else -> ZoneType.DEV
        }

        toastConfigBuilder = PushConfig.newBuilder(activity, gamebasePushInitSettings.appKey).setZone(zoneType)

        val gamebaseSdkVersion = Gamebase.getSDKVersion()

        // If the module class can't be loaded, has no INSTANCE field, isn't a Pushable, or any
        // step here throws, the exception is dropped and only the adapter version check below
        // decides the result.
        try {
            // Example: "FCM" becomes "fcm", so the lookup is
            // com.pridalio.android.gamebase.push.fcm.PushFcm, the object in the fcm module.
            val pushType = gamebasePushInitSettings.pushType.lowercase()
            val pushableClassName = "Push${TextUtils.capitalizeFirst(pushType)}"
            val pushableClass = Class.forName("com.pridalio.android.gamebase.push.$pushType.$pushableClassName")
            // A Kotlin object keeps its single instance in the static INSTANCE field, so get(null)
            // returns the object itself, such as PushFcm.
            val instanceField = pushableClass.getDeclaredField("INSTANCE")
            instanceField.isAccessible = true

            val pushable = instanceField.get(null) as Pushable

            // A failed resource check is only reported as an event. Initialization goes on and
            // this error is not returned.
            pushable.validate(activity.applicationContext)?.let {
                reportEvent("Check Push Adapter Validate", it.message, it)
            }

            val adapterVersion = pushable.getAdapterVersion()
            // The match ignores case. On a mismatch the method returns here, so the adapter check
            // below is skipped, while the builder stored above is kept.
            if (!gamebaseSdkVersion.equals(adapterVersion, true)) {
                val message = "Gamebase.getSDKVersion($gamebaseSdkVersion) != ${pushableClassName}.getAdapterVersion($adapterVersion)"
                val gamebaseException = GamebaseError.newErrorWithAppendMessage(
                    "com.pridalio.android.gamebase.toastpush.PushAdapter",
                    1,
                    message
                )

                Logger.w(TAG, message)

                reportVersionMismatched("Check Push Adapter Version($pushableClassName)", message)

                return gamebaseException
            }
        } catch (ignored: Exception) {
        }

        // Compares the SDK version with this adapter's own fixed version. This check also runs
        // when the module lookup above failed.
        if (!gamebaseSdkVersion.equals("2.66.1", true)) {
            val message = "Gamebase.getSDKVersion($gamebaseSdkVersion) != PushAdapter(2.66.1)"
            val gamebaseException = GamebaseError.newErrorWithAppendMessage(
                "com.pridalio.android.gamebase.toastpush.PushAdapter",
                1,
                message
            )

            Logger.w(TAG, message)

            reportVersionMismatched("Check Push Adapter Version(PushAdapter)", message)

            return gamebaseException
        }

        // Null means both version checks passed.
        return null
    }

    /**
     * Runs at the start of each CloudPush operation. A null config means toastConfigBuilder is
     * still null, that is, initialize has not run.
     */
    private fun initializeToastPush(pushType: String?, config: PushConfig?): GamebaseException? {
        Logger.v(TAG, "ToastPush.initialize($pushType, $config)")

        if (pushType == null) {
            return GamebaseError.newErrorWithAppendMessage(
                "com.pridalio.android.gamebase.toastpush.PushAdapter",
                5999,
                "pushType is null"
            )
        }
        if (config == null) {
            return GamebaseError.newErrorWithAppendMessage(
                "com.pridalio.android.gamebase.toastpush.PushAdapter",
                5999,
                "configuration is null"
            )
        }

        // CloudPush.initialize is called again before every operation, each time with a freshly
        // built config.
        CloudPush.initialize(pushType, config)

        return null
    }

    /**
     * 푸시 등록 여부를 조회한다.
     */
    override fun queryPush(activity: Activity, callback: (pushConfiguration: PushConfiguration?, error: GamebaseException?) -> Unit) {
        Logger.d(TAG, "queryPush()")

        val exception = initializeToastPush(mPushType, toastConfigBuilder?.build())
        if (exception != null) {
            Logger.w(TAG, "queryPush failed : $exception")
            callback(null, exception)
            return
        }

        Logger.v(TAG, "ToastPush.queryTokenInfo()")

        // There are three outcomes. Success with token info yields the agreement flags. Success
        // without token info becomes error 5101 with a fixed message. Failure is converted by
        // toGamebaseException.
        CloudPush.queryTokenInfo(activity) { result, tokenInfo ->
            when {
                result.isSuccess && tokenInfo != null -> {
                    Logger.d(TAG, "queryTokenInfo.onQuery() is succeeded : $tokenInfo")

                    // PushConfiguration takes pushEnabled, adAgreement and adAgreementNight in
                    // that order, all copied from the token's agreement.
                    callback(
                        PushConfiguration(
                            tokenInfo.agreement.pushEnabled,
                            tokenInfo.agreement.adAgreement,
                            tokenInfo.agreement.adAgreementNight
                        ), null
                    )
                }
                result.isSuccess -> {
                    val error = GamebaseError.newErrorWithAppendMessage(
                        "com.pridalio.android.gamebase.toastpush.PushAdapter",
                        5101,
                        "ToastPush.queryTokenInfo() is succeeded but tokenInfo is null!"
                    )

                    Logger.w(TAG, "ToastPush.queryTokenInfo() is succeeded but tokenInfo is null!")

                    callback(null, error)
                }
                else -> {
                    val error = result.toGamebaseException()

                    Logger.w(TAG, "queryTokenInfo.onQuery() is failed : $error")

                    callback(null, error)
                }
            }
        }
    }

    /**
     * Uses the same initialization and three-way result handling as queryPush, but a successful
     * query returns the whole token info converted to GamebasePushTokenInfo.
     */
    override fun queryTokenInfo(activity: Activity, callback: (pushTokenInfo: GamebasePushTokenInfo?, error: GamebaseException?) -> Unit) {
        Logger.d(TAG, "queryTokenInfo()")

        val exception = initializeToastPush(mPushType, toastConfigBuilder?.build())
        if (exception != null) {
            Logger.w(TAG, "queryTokenInfo failed : $exception")
            callback(null, exception)
            return
        }

        Logger.v(TAG, "ToastPush.queryTokenInfo()")

        CloudPush.queryTokenInfo(activity) { result, tokenInfo ->
            when {
                result.isSuccess && tokenInfo != null -> {
                    Logger.d(TAG, "queryTokenInfo.onQuery() is succeeded : $tokenInfo")

                    callback(tokenInfo.toGamebasePushTokenInfo(), null)
                }
                result.isSuccess -> {
                    val error = GamebaseError.newErrorWithAppendMessage(
                        "com.pridalio.android.gamebase.toastpush.PushAdapter",
                        5101,
                        "ToastPush.queryTokenInfo() is succeeded but tokenInfo is null!"
                    )

                    Logger.w(TAG, "ToastPush.queryTokenInfo() is succeeded but tokenInfo is null!")

                    callback(null, error)
                }
                else -> {
                    val error = result.toGamebaseException()

                    Logger.w(TAG, "queryTokenInfo.onQuery() is failed : $error")

                    callback(null, error)
                }
            }
        }
    }

    override fun registerToken(
        activity: Activity,
        pushConfiguration: PushConfiguration,
        notificationOptions: GamebaseNotificationOptions?,
        callback: (error: GamebaseException?) -> Unit
    ) {
        Logger.d(TAG, "registerToken($pushConfiguration)")

        // A null or empty displayLanguageCode falls back to Gamebase.getDisplayLanguageCode(). The
        // code is set before the build on the next step, so the config passed to
        // CloudPush.initialize carries it. When there is no builder yet, the call is skipped.
        toastConfigBuilder?.setDisplayLanguageCode(when {
            pushConfiguration.displayLanguageCode.isNullOrEmpty() -> Gamebase.getDisplayLanguageCode()
            else -> pushConfiguration.displayLanguageCode
        })

        val exception = initializeToastPush(mPushType, toastConfigBuilder?.build())
        if (exception != null) {
            Logger.w(TAG, "registerToken failed : $exception")
            callback(exception)
            return
        }

        // Only non-null options are saved and applied, and this happens before the token is
        // registered. The saved text is the options' toString. GamebasePushInitProvider reads it
        // back under the same key with GamebaseNotificationOptions.from on the next start, so the
        // two formats must stay in step.
        notificationOptions?.let {
            PreferencesUtil.putString("gamebase.push.notification.options", "$it")

            PushNotification.setOptions(activity.applicationContext, it.toNhnCloudOptions(activity.applicationContext))
        }

        val pushEnabled = pushConfiguration.pushEnabled
        val adAgreement = pushConfiguration.adAgreement
        val adAgreementNight= pushConfiguration.adAgreementNight

        Logger.v(TAG, "NhnCloudPush.registerToken($pushEnabled, $adAgreement, $adAgreementNight)")

        // The agreement carries the three consent flags exactly as given, and the builder takes
        // pushEnabled as its required argument.
        val agreement = PushAgreement.newBuilder(pushEnabled)
            .setAdAgreement(adAgreement)
            .setAdAgreementNight(adAgreementNight)
            .build()

        // The try catches exceptions thrown while registerToken is being called and reports them
        // through the same callback as error 5101 with the cause attached. A failed result inside
        // the callback goes through toGamebaseException instead.
        try {
            CloudPush.registerToken(activity, agreement) { result, tokenInfo ->
                if (result.isSuccess) {
                    Logger.d(TAG, "registerToken.onRegister() is succeeded : $tokenInfo")

                    callback(null)
                } else {
                    val error = result.toGamebaseException()

                    Logger.w(TAG, "registerToken.onRegister() is failed : $error")

                    callback(error)
                }
            }
        } catch (e: Exception) {
            val error = GamebaseError.newErrorWithAppendMessage(
                "com.pridalio.android.gamebase.toastpush.PushAdapter",
                5101,
                "Unexpected Exception",
                e
            )

            Logger.w(TAG, "registerToken.onRegister() is failed : $error")

            callback(error)
        }
    }

    override fun unregisterToken(activity: Activity, callback: (pushToken: String?, error: GamebaseException?) -> Unit) {
        Logger.d(TAG, "unregisterToken()")

        val exception = initializeToastPush(mPushType, toastConfigBuilder?.build())
        if (exception != null) {
            Logger.w(TAG, "unregisterToken failed : $exception")
            callback(null, exception)
            return
        }

        Logger.v(TAG, "ToastPush.unregisterToken()")

        // On success the callback receives the token the library reports. On failure it receives
        // null and the error.
        CloudPush.unregisterToken(activity) { result, token ->
            if (result.isSuccess) {
                Logger.d(TAG, "unregisterToken.onUnregister() is succeeded : $token")
                callback(token, null)
            } else {
                val error = result.toGamebaseException()

                Logger.w(TAG, "unregisterToken.onUnregister() is failed : $error")

                callback(null, error)
            }
        }
    }

    /**
     * Turns a failed PushResult into a nested error. The inner GamebaseException carries the
     * domain TOAST Push SDK, the library's own code and a message naming that code. The outer
     * error uses this adapter's domain and code 5101. For example, code 104 with message m gives
     * "API_SERVER_ERROR(104) : m". When the result holds an exception, it is attached as the inner
     * error's cause.
     */
    @Suppress("deprecation")
    private fun PushResult.toGamebaseException(): GamebaseException {
        val code = this.code
        val errorName = when (code) {
            0 -> "OK"
            100 -> "NOT_INITIALIZE"
            101 -> "PROVIDER_SDK_ERROR"
            102 -> "USER_ID_NOT_REGISTERED"
            103 -> "UNSUPPORTED_PUSH_TYPE"
            104 -> "API_SERVER_ERROR"
            105 -> "TOKEN_NOT_REGISTERED"
            else -> ""
        }
        val toastPushMessage = "$errorName($code) : $message"
        return this.exception?.let {
            GamebaseError.newError("com.pridalio.android.gamebase.toastpush.PushAdapter", 5101, GamebaseException("TOAST Push SDK", code, toastPushMessage, it))
        } ?: GamebaseError.newError(
            "com.pridalio.android.gamebase.toastpush.PushAdapter", 5101, GamebaseException("TOAST Push SDK", code, toastPushMessage))
    }
}
