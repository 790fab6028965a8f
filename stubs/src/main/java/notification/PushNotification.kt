// Stand-in for the maker's push SDK (its notifications, which PushConverters named
// NhnCloudNotification); written from the calls in PushAdapter, PushConverters and
// GamebasePushInitProvider.
package notification

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.os.Build
import com.nhncloud.android.push.listener.PushAction
import com.nhncloud.android.push.message.NhnCloudPushMessage

/**
 * The push notifications: their channel (made with the system's notification manager), the
 * options they are shown with, and the listeners of a tapped notification and a tapped action.
 */
object PushNotification {
    private const val CHANNEL_ID = "push_default_channel"

    @Volatile
    private var options: NhnNotificationOptions? = null
    private var clickListener: ((NhnCloudPushMessage) -> Unit)? = null
    private var actionListener: ((PushAction) -> Unit)? = null

    /** The push channel, or null before it is made (or before Android 8). */
    @JvmStatic
    fun getChannel(context: Context): NotificationChannel? =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) manager(context).getNotificationChannel(CHANNEL_ID) else null

    @JvmStatic
    fun createChannel(context: Context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        val name = context.applicationInfo.loadLabel(context.packageManager)
        manager(context).createNotificationChannel(NotificationChannel(CHANNEL_ID, name, NotificationManager.IMPORTANCE_DEFAULT))
    }

    /** The options set last, or null when none were set. */
    @JvmStatic
    fun getOptions(context: Context): NhnNotificationOptions? = options

    @JvmStatic
    fun setOptions(context: Context, options: NhnNotificationOptions) {
        this.options = options
    }

    @JvmStatic
    fun setPushClickListener(listener: (NhnCloudPushMessage) -> Unit) {
        clickListener = listener
    }

    @JvmStatic
    fun setPushActionListener(listener: (PushAction) -> Unit) {
        actionListener = listener
    }

    /** The user tapped the notification of [message]. */
    @JvmStatic
    fun click(message: NhnCloudPushMessage) {
        clickListener?.invoke(message)
    }

    /** The user tapped an action button of a notification. */
    @JvmStatic
    fun act(action: PushAction) {
        actionListener?.invoke(action)
    }

    private fun manager(context: Context) = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
}
