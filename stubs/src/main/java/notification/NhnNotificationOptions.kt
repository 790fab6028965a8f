// Stand-in for the maker's push SDK (its notification options, which PushAdapter named
// NotificationOptions); written from the calls in PushAdapter and PushConverters.
package notification

import android.content.Context
import android.net.Uri

/**
 * How the push SDK shows notifications: in the foreground or not, with a badge or not, their
 * priority, small icon and sound (an android.resource URI of a raw resource).
 */
class NhnNotificationOptions private constructor(
    private val foregroundEnabled: Boolean,
    private val badgeEnabled: Boolean,
    val priority: Int,
    val smallIconResId: Int,
    val soundUri: Uri?
) {
    fun isForegroundEnabled(): Boolean = foregroundEnabled

    fun isBadgeEnabled(): Boolean = badgeEnabled

    /** A builder that starts from these options. */
    fun builder() = Builder(this)

    class Builder internal constructor(options: NhnNotificationOptions) {
        private var foregroundEnabled = options.foregroundEnabled
        private var badgeEnabled = options.badgeEnabled
        private var priority = options.priority
        private var smallIconResId = options.smallIconResId
        private var soundUri = options.soundUri

        fun setForegroundEnabled(enabled: Boolean) = apply { foregroundEnabled = enabled }

        fun setBadgeEnabled(enabled: Boolean) = apply { badgeEnabled = enabled }

        fun setPriority(priority: Int) = apply { this.priority = priority }

        fun setSmallIconResId(resId: Int) = apply { smallIconResId = resId }

        fun setSoundResId(context: Context, resId: Int) = apply {
            soundUri = Uri.parse("android.resource://${context.packageName}/$resId")
        }

        fun build() = NhnNotificationOptions(foregroundEnabled, badgeEnabled, priority, smallIconResId, soundUri)
    }

    companion object {
        /** No foreground notifications, a badge, the default priority, icon and sound. */
        @JvmStatic
        fun newDefaultOptions() = NhnNotificationOptions(false, true, 0, 0, null)
    }
}
