/*
 * Picks a push adapter at runtime by reflection and routes push queries, token registration and
 * notification-status checks through it, after checking SDK initialization, adapter presence and
 * login. initialize must run before the other calls because it is what sets pushable; until then,
 * once the SDK is initialized, the gated calls report the adapter error. Registration goes from
 * checkPreconditions to the adapter's registerToken, then to optional channel creation and a
 * POST_NOTIFICATIONS request, and ends in finishRegisterPush. That step calls the caller's
 * callback and then every registered PushInitListener. Notification status comes from
 * getNotificationStatus as a Result2, which is mapped either to a Boolean or to a callback.
 */
package com.pridalio.android.gamebase.toastpush

import android.app.Activity
import android.app.NotificationManager
import android.content.Context
import android.os.Build
import androidx.core.app.NotificationManagerCompat
import com.pridalio.android.gamebase.Gamebase
import com.pridalio.android.gamebase.GamebaseCallback
import com.pridalio.android.gamebase.GamebaseDataCallback
import com.pridalio.android.gamebase.reportEvent
import com.pridalio.android.gamebase.base.GamebaseError
import com.pridalio.android.gamebase.base.GamebaseException
import com.pridalio.android.gamebase.base.ReflectionException
import com.pridalio.android.gamebase.base.log.Logger
import com.pridalio.android.gamebase.base.push.GamebaseToastPushInitSettings
import com.pridalio.android.gamebase.base.push.GamebaseToastPushable
import com.pridalio.android.gamebase.base.push.PushConfiguration
import com.pridalio.android.gamebase.base.push.PushProvider
import com.pridalio.android.gamebase.base.push.data.GamebaseNotificationOptions
import com.pridalio.android.gamebase.base.push.data.GamebasePushTokenInfo
import com.pridalio.android.gamebase.base.util.PermissionsUtil
import com.pridalio.android.gamebase.launching.data.LaunchingInfo
import util.ErrorChecker
import launching.LaunchingInfoListener
import push.init.PushInitListener
import pushinit.PushListener
import app.util2.Result2
import app.util2.ResourceResolver
import app.util2.TextUtils
import java.util.Locale
import java.util.concurrent.CopyOnWriteArraySet

/**
 * pushType is the preferred adapter type. initSettings is handed to the adapter on initialize and
 * passed on to init listeners after registration.
 */
internal class GamebaseToastPush(
    private val pushType: String,
    private val initSettings: GamebaseToastPushInitSettings,
) : LaunchingInfoListener {

    /**
     * Stays null until initialize creates an adapter. checkPreconditions reports a null value as
     * error code 10.
     */
    private var pushable: GamebaseToastPushable? = null
    /**
     * Iteration works on a snapshot, so listeners added or removed while notifyPushListeners runs
     * cause no ConcurrentModificationException. Adding the same listener twice keeps one entry.
     */
    private val listeners: MutableSet<PushListener> = CopyOnWriteArraySet()

    companion object {
        private const val TAG = "GamebaseToastPush"
        private const val DOMAIN = "com.pridalio.android.gamebase.toastpush.GamebaseToastPush"

        // Forwards to finishRegisterPush on the given instance, so the settings and listeners used
        // are those of push, not of the caller.
        internal fun notifyRegisterFinished(
            callback: GamebaseCallback?,
            activity: Activity,
            push: GamebaseToastPush,
            pushConfiguration: PushConfiguration,
            options: GamebaseNotificationOptions?,
            error: GamebaseException?
        ) = push.finishRegisterPush(callback, activity, push, pushConfiguration, options, error)

        internal fun isNotificationEnabled(
            push: GamebaseToastPush,
            context: Context
        ) = push.checkNotificationEnabled(context)
    }

    /**
     * The order is fixed: the caller's callback first, then the rationale log, then the init
     * listeners, which receive the same error as the callback.
     */
    private fun finishRegisterPush(
        callback: GamebaseCallback?,
        activity: Activity,
        push: GamebaseToastPush,
        pushConfiguration: PushConfiguration,
        options: GamebaseNotificationOptions?,
        error: GamebaseException?
    ) {
        callback?.onCallback(error)

        // Any exception from the rationale query is reported through reportEvent with code -1
        // instead of being thrown, so listener notification below still runs.
        try {
            Logger.d(
                TAG,
                "shouldShowRequestPermissionRationale : " + activity.shouldShowRequestPermissionRationale(
                    "android.permission.POST_NOTIFICATIONS"
                )
            )
        } catch (e: Exception) {
            reportEvent(
                "$TAG.registerPush.finish",
                "Exception from Activity.shouldShowRequestPermissionRationale(android.permission.POST_NOTIFICATIONS)",
                GamebaseException(DOMAIN, -1, e)
            )
        }

        push.notifyPushListeners(
            push.initSettings,
            pushConfiguration,
            options,
            error
        )
    }

    /**
     * Reads the constant strings of PushProvider.Type and keeps each one whose adapter class
     * loads. The class name is the fixed package prefix, then the lowercased type, then ".Push"
     * and the capitalized lowercased type.
     */
    private fun getInstalledPushTypes(): List<String> {
        val typeConstants: List<String> =
            ResourceResolver.getStringsInClass(PushProvider.Type::class.java.name, true)
        val installedTypes = ArrayList<String>()

        // Keep only the push types whose adapter class is present at runtime.
        for (type in typeConstants) {
            try {
                // Locale.ROOT keeps lowercasing independent of the device locale, so type names
                // with an "I" do not turn into dotless forms under Turkish.
                val capitalizeType = TextUtils.capitalizeFirst(type.lowercase(Locale.ROOT))
                Class.forName(
                    "com.pridalio.android.gamebase.push." + type.lowercase(Locale.ROOT) + ".Push" + capitalizeType)
                // Only ClassNotFoundException is swallowed. Any other failure from Class.forName
                // propagates to the caller.
                installedTypes.add(type)
            } catch (e: ClassNotFoundException) {
            }
        }

        // Returns a new list in the order of typeConstants. An empty list means that no adapter is
        // on the classpath.
        return ArrayList(installedTypes)
    }

    /**
     * A Failure is reduced to false and its error is dropped. queryNotificationEnabled is the path
     * that surfaces the error.
     */
    private fun checkNotificationEnabled(context: Context): Boolean {
        return when (val result: Result2<GamebaseException, Boolean> = getNotificationStatus(context)) {
            is Result2.Success -> {result.value}
            is Result2.Failure-> {false}
        }
    }

    /**
     * Runs the full reflection scan again on every call.
     */
    private fun isPushTypeAvailable(type: String): Boolean {
        return getInstalledPushTypes().contains(type)
    }

    /**
     * A null or blank user ID counts as not logged in.
     */
    private fun isLoggedIn() =  Gamebase.getUserID()?.isNotBlank() ?: false

    private fun notifyPushListeners(
        settings: GamebaseToastPushInitSettings,
        pushConfiguration: PushConfiguration,
        options: GamebaseNotificationOptions?,
        error: GamebaseException?
    ) {
        // Only PushInitListener instances receive the init result. Other PushListener entries are
        // skipped here.
        val initListeners = ArrayList<PushInitListener>().apply {
            for (listener in listeners) {
                if (listener is PushInitListener) {
                    add(listener)
                }
            }
        }
        for (listener in initListeners) {
            listener.onPushInitResult(settings, pushConfiguration, options, error)
        }
    }

    /**
     * The checks run in a fixed order, initialization, then adapter, then login, and the first
     * failure wins with code 1, 10 or 2. A null result means every check passed.
     */
    private fun checkPreconditions(): GamebaseException? {
        if (!Gamebase.isInitialized()) { //먼저 Gamebase.initialize를 호출해 주세요.
            return GamebaseError.newError(DOMAIN, 1)
        }
        if (pushable == null) { // pushtype이 일치 하는지 확인해 주세요.
            val errorMessage = "Push adapter is not exist"
            return GamebaseError.newErrorWithAppendMessage(
                DOMAIN,
                10,
                errorMessage
            )
        }
        if (!isLoggedIn()) { // 로그인 상태를 확인 하세요.
            return GamebaseError.newError(DOMAIN, 2)
        }
        return null
    }

    /**
     * The type is chosen in this order: the preferred pushType if its adapter is installed, else
     * the first installed type, else null. For example, with pushType missing and installed types
     * ["X","Y"], "X" is used.
     */
    fun initialize(activity: Activity): GamebaseException? {
        Logger.d(TAG, "GamebaseToastPush.init($initSettings)")

        val type = when {
            isPushTypeAvailable(pushType) -> pushType
            getInstalledPushTypes().isNotEmpty() -> getInstalledPushTypes()[0]
            else -> null
        }

        try {
            // When type is null, !! throws a NullPointerException. The RuntimeException branch
            // catches it, and initialize then returns null with pushable unchanged.
            pushable = PushProvider.newToastPushable(type!!)
            // Returns whatever error the adapter's own initialize returns. Null from here and null
            // from the catch path look the same to the caller.
            return pushable?.initialize(activity, initSettings)
        } catch (e: RuntimeException) {
            Logger.v(TAG, "This is not error : ${e.message}")
        } catch (e: ReflectionException) {
            Logger.v(TAG, "This is not error : ${e.message}")
        } catch (e: Exception) {
            Logger.v(TAG, "This is not error : ${e.message}")
        }

        return null
    }

    /**
     * On a precondition error the callback gets a null configuration and the adapter is never
     * called. Otherwise the adapter's result and error are forwarded unchanged.
     */
    fun queryPush(activity: Activity, callback: GamebaseDataCallback<PushConfiguration?>) {
        Logger.d(TAG, "queryPush()")
        val preconditionError = checkPreconditions()
        if (ErrorChecker.isError(preconditionError)) {
            callback.onCallback(null, preconditionError)
            return
        }
        pushable?.queryPush(activity) { pushConfiguration, error ->
            callback.onCallback(
                pushConfiguration,
                error
            )
        }
    }

    fun registerPush(
        activity: Activity,
        pushConfiguration: PushConfiguration,
        options: GamebaseNotificationOptions?,
        callback: GamebaseCallback?
    ) {
        Logger.d(TAG, "registerPush($pushConfiguration)")
        val preconditionError = checkPreconditions()
        if (ErrorChecker.isError(preconditionError)) {
            // Precondition failures still go through finishRegisterPush, so init listeners see
            // them too, not only the callback.
            finishRegisterPush(
                callback,
                activity,
                this,
                pushConfiguration,
                options,
                preconditionError
            )
            return
        }
        pushable?.registerToken(
            activity,
            pushConfiguration,
            options
        ) { error ->
            // Token 등록 성공 & push 동의가 true일 때만 기기 추가 동의 설정
            if (pushConfiguration.pushEnabled && ErrorChecker.isSuccess(error)) {
                // The channel is created before the status check below, which on API 26 and later
                // looks at the app's channels.
                pushable?.createNotificationChannel(activity.applicationContext)

                // While notifications are off, the permission is requested only on API 33 and
                // later and only when the configuration asks for it. Every other case ends with
                // error code 5.
                if (!isNotificationEnabled(this, activity.applicationContext)) {
                    if (pushConfiguration.requestNotificationPermission &&
                        Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                    ) {
                        val permissions = listOf(
                            "android.permission.POST_NOTIFICATIONS"
                        )
                        val listener: PermissionsUtil.RequestPermissionsListener = object : PermissionsUtil.RequestPermissionsListener {
                            override fun onFinished() {
                                // Whether notifications are allowed is decided by checking the
                                // status again, not by the dialog outcome. If the user grants the
                                // permission but a channel stays blocked, the result is still code
                                // 5.
                                val result: Boolean =
                                    isNotificationEnabled(
                                        this@GamebaseToastPush,
                                        activity.applicationContext
                                    )
                                if (result) {
                                    notifyRegisterFinished(
                                        callback,
                                        activity,
                                        this@GamebaseToastPush,
                                        pushConfiguration,
                                        options,
                                        null
                                    )
                                } else {
                                    notifyRegisterFinished(
                                        callback,
                                        activity,
                                        this@GamebaseToastPush,
                                        pushConfiguration,
                                        options,
                                        GamebaseError.newErrorWithAppendMessage(
                                            DOMAIN,
                                            5,
                                            "Request 'android.permission.POST_NOTIFICATIONS' DENIED!"
                                        )
                                    )
                                }
                            }

                            // Errors from the permission flow are passed through unchanged as the
                            // registration result.
                            override fun onError(error: GamebaseException?) {
                                notifyRegisterFinished(
                                    callback,
                                    activity,
                                    this@GamebaseToastPush,
                                    pushConfiguration,
                                    options,
                                    error
                                )
                            }
                        }
                        // The result arrives later through the listener, and registerPush has
                        // already returned by then.
                        PermissionsUtil.requestPermissions(activity, permissions, listener)
                    } else {
                        notifyRegisterFinished(
                            callback, activity, this, pushConfiguration, options,
                            GamebaseError.newErrorWithAppendMessage(
                                DOMAIN,
                                5,
                                "areNotificationsEnabled : false"
                            )
                        )
                    }
                    // Leaving the lambda here keeps the line below from also finishing, so each
                    // path finishes exactly once.
                    return@registerToken
                }
            }
            // This is reached when push is disabled, when token registration failed, or when
            // notifications are already enabled. It passes the adapter's error, which is null on
            // success.
            notifyRegisterFinished(callback, activity, this, pushConfiguration, options, error)
        }
    }

    fun queryTokenInfo(
        activity: Activity,
        callback: GamebaseDataCallback<GamebasePushTokenInfo?>
    ) {
        Logger.d(TAG, "queryTokenInfo()")
        // Precondition failures give a null token info together with the error.
        val preconditionError = checkPreconditions()
        // Same precondition handling as queryPush; the adapter is never reached on error.
        if (ErrorChecker.isError(preconditionError)) {
            callback.onCallback(null, preconditionError)
            return
        }
        pushable?.queryTokenInfo(activity) { result, error -> callback.onCallback(result, error) }
    }

    /**
     * On API 26 and later the result is false if app notifications are off or if any channel has
     * IMPORTANCE_NONE. For example, with two channels and one of them blocked, the result is
     * false. Below API 26 the compat check decides. Any exception becomes a Failure with code
     * 5999.
     */
    private fun getNotificationStatus(context: Context): Result2<GamebaseException, Boolean> {
        // An Activity is swapped for its application context so that the system service lookup is
        // not tied to that Activity.
        val appContext = if (context is Activity) context.applicationContext else context
        return try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                val mNotificationManager =
                    appContext.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
                val areNotificationsEnabled: Boolean = mNotificationManager.areNotificationsEnabled()
                if (areNotificationsEnabled) {
                    val channels = mNotificationManager.notificationChannels
                    for (channel in channels) {
                        if (channel.importance == NotificationManager.IMPORTANCE_NONE) {
                            return Result2.success(false)
                        }
                    }
                    Result2.success(true)
                } else {
                    Result2.success(false)
                }
            } else {
                Result2.success(NotificationManagerCompat.from(appContext).areNotificationsEnabled())
            }
        } catch (e: Exception) {
            Result2.failure(GamebaseError.newError(DOMAIN, 5999, e))
        }
    }

    /**
     * On success the callback gets the status with a null error. On failure it gets false together
     * with the error.
     */
    fun queryNotificationEnabled(inContext: Context, callback: GamebaseDataCallback<Boolean>) {
        when (val result: Result2<GamebaseException, Boolean> = getNotificationStatus(inContext)) {
            is Result2.Success -> {callback.onCallback(result.value, null)}
            is Result2.Failure -> {callback.onCallback(false, result.value)}
        }
    }

    /**
     * A precondition failure returns null without reporting the error, the same value as an
     * adapter that has no options.
     */
    fun getNotificationOptions(context: Context): GamebaseNotificationOptions? {
        Logger.d(TAG, "getNotificationOptions()")
        val preconditionError = checkPreconditions()
        if (ErrorChecker.isError(preconditionError)) {
            return null
        }
        return pushable?.getNotificationOptions(context)
    }

    fun addListener(listener: PushListener) {
        // Only PushInitListener entries are called back, and only after a registration finishes.
        listeners.add(listener)
    }

    fun removeListener(listener: PushListener) {
        listeners.remove(listener)
    }

    /**
     * Drops every listener, so later registrations notify only their callbacks.
     */
    fun clearListeners() {
        listeners.clear()
    }

    override fun onLaunchingInfoUpdate(launchingInfo: LaunchingInfo) {

    }
}
