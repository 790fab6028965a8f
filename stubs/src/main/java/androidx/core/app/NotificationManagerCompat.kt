// Stand-in for androidx.core (not served here): NotificationManagerCompat's member that
// GamebaseToastPush calls.
package androidx.core.app

import android.app.NotificationManager
import android.content.Context
import android.os.Build

/**
 * Whether the user lets the app show notifications; before Android 7 there is no such setting.
 */
class NotificationManagerCompat private constructor(private val context: Context) {
    fun areNotificationsEnabled(): Boolean =
        Build.VERSION.SDK_INT < Build.VERSION_CODES.N ||
            (context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).areNotificationsEnabled()

    companion object {
        @JvmStatic
        fun from(context: Context) = NotificationManagerCompat(context)
    }
}
