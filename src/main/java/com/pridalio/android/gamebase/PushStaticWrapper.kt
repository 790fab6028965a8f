package com.pridalio.android.gamebase

import android.app.Activity
import android.content.Context
import com.pridalio.android.gamebase.base.GamebaseError
import com.pridalio.android.gamebase.base.GamebaseException
import com.pridalio.android.gamebase.base.push.PushConfiguration
import com.pridalio.android.gamebase.base.push.data.GamebaseNotificationOptions
import com.pridalio.android.gamebase.base.push.data.GamebasePushTokenInfo
import com.pridalio.android.gamebase.toastpush.GamebaseToastPush

// Static push entry points: each call remembers the given activity, then delegates to the push component.
class PushStaticWrapper {
    companion object {
        private const val DOMAIN = "com.pridalio.android.gamebase.PushStaticWrapper"

        // The push component; without it (not initialized, or no push in the launching
        // information) the caller gets error 1.
        private fun push(activity: Activity?, onMissing: (GamebaseException) -> Unit): GamebaseToastPush? {
            val core = GamebaseCoreProvider.getInstance()
            activity?.let { core.activity = it }
            val push = core.toastPush
            if (push == null) onMissing(GamebaseError.newErrorWithAppendMessage(DOMAIN, 1, "'GamebaseCore.getInstance().toastPush' is null"))
            return push
        }

        /** Registers the device for push with the user's agreement and the notification options. */
        @JvmStatic
        fun registerPush(activity: Activity, configuration: PushConfiguration, options: GamebaseNotificationOptions?, callback: GamebaseCallback?) {
            push(activity) { callback?.onCallback(it) }?.registerPush(activity, configuration, options, callback)
        }

        /** The user's agreement as registered. */
        @JvmStatic
        fun queryPush(activity: Activity, callback: GamebaseDataCallback<PushConfiguration?>) {
            push(activity) { callback.onCallback(null, it) }?.queryPush(activity, callback)
        }

        /** The registered token, its agreement and the device it belongs to. */
        @JvmStatic
        fun queryTokenInfo(activity: Activity, callback: GamebaseDataCallback<GamebasePushTokenInfo?>) {
            push(activity) { callback.onCallback(null, it) }?.queryTokenInfo(activity, callback)
        }

        /** Whether the device lets the game show notifications. */
        @JvmStatic
        fun queryNotificationEnabled(context: Context, callback: GamebaseDataCallback<Boolean>) {
            push(null) { callback.onCallback(false, it) }?.queryNotificationEnabled(context, callback)
        }

        /** The options notifications are shown with; null before login. */
        @JvmStatic
        fun getNotificationOptions(context: Context): GamebaseNotificationOptions? =
            push(null) {}?.getNotificationOptions(context)
    }
}
