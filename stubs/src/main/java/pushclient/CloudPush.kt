// Stand-in for the maker's push SDK (its entry point); written from the calls in PushAdapter and
// GamebasePushInitProvider. No push server or provider is reached: the device's token is issued
// here and kept, and a registration keeps the agreement it was given.
package pushclient

import android.content.Context
import android.provider.Settings
import com.nhncloud.android.push.message.NhnCloudPushMessage
import java.util.UUID
import push.NhnPushTokenInfo

/**
 * Registers the device's token with the user's agreement, answers what is registered and hands
 * each received message to the received listener.
 */
object CloudPush {
    private var pushType: String? = null
    private var config: PushConfig? = null
    private var deviceToken: String? = null
    private var registered: NhnPushTokenInfo? = null
    private var receivedListener: ((NhnCloudPushMessage, Boolean) -> Unit)? = null

    @JvmStatic
    @Synchronized
    fun initialize(pushType: String, config: PushConfig) {
        this.pushType = pushType
        this.config = config
    }

    /** Registers the device's token (issued at the first registration) with [agreement]. */
    @JvmStatic
    @Synchronized
    fun registerToken(context: Context, agreement: PushAgreement, listener: (PushResult, NhnPushTokenInfo?) -> Unit) {
        val config = config ?: return listener(PushResult(100, "CloudPush is not initialized."), null)
        val token = deviceToken ?: "${pushType!!.lowercase()}-${UUID.randomUUID()}".also { deviceToken = it }
        val appVersion = context.packageManager.getPackageInfo(context.packageName, 0).versionName
        val deviceId = Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
        val info = NhnPushTokenInfo(token, pushType, null, config.appKey, appVersion, deviceId, System.currentTimeMillis(), agreement)
        registered = info
        listener(PushResult.SUCCESS, info)
    }

    @JvmStatic
    @Synchronized
    fun queryTokenInfo(context: Context, listener: (PushResult, NhnPushTokenInfo?) -> Unit) = when {
        config == null -> listener(PushResult(100, "CloudPush is not initialized."), null)
        registered == null -> listener(PushResult(105, "No token is registered."), null)
        else -> listener(PushResult.SUCCESS, registered)
    }

    /** Ends the registration; the listener gets the token that was registered. */
    @JvmStatic
    @Synchronized
    fun unregisterToken(context: Context, listener: (PushResult, String?) -> Unit) {
        if (config == null) return listener(PushResult(100, "CloudPush is not initialized."), null)
        val token = registered?.token
        registered = null
        listener(PushResult.SUCCESS, token)
    }

    @JvmStatic
    fun setReceivedListener(listener: (NhnCloudPushMessage, Boolean) -> Unit) {
        receivedListener = listener
    }

    /** A message the push provider delivered, while the app was in the foreground or not. */
    @JvmStatic
    fun receive(message: NhnCloudPushMessage, isForeground: Boolean) {
        receivedListener?.invoke(message, isForeground)
    }
}
