/*
 * The contract a push SDK adapter meets; PushProvider.newToastPushable builds one by reflection
 * from a push type string. initialize hands back its error directly, while the queries, token
 * registration and unregistration report their results or errors through callbacks.
 */
package com.pridalio.android.gamebase.base.push

import android.app.Activity
import android.content.Context
import com.pridalio.android.gamebase.base.GamebaseException
import com.pridalio.android.gamebase.base.push.data.GamebaseNotificationOptions
import com.pridalio.android.gamebase.base.push.data.GamebasePushTokenInfo

/**
 * What GamebaseToastPush asks of the push SDK's adapter (push.toastpush.PushAdapter).
 */
interface GamebaseToastPushable {
    fun initialize(activity: Activity, gamebasePushInitSettings: GamebaseToastPushInitSettings): GamebaseException?

    fun queryPush(activity: Activity, callback: (pushConfiguration: PushConfiguration?, error: GamebaseException?) -> Unit)

    /**
     * The token info carries a GamebasePushAgreement, the same three consents (push, ads, ads at
     * night) that PushConfiguration holds.
     */
    fun queryTokenInfo(activity: Activity, callback: (pushTokenInfo: GamebasePushTokenInfo?, error: GamebaseException?) -> Unit)

    /**
     * The PushConfiguration supplies the consents, the notification language and whether
     * registering may ask the user for the notification permission.
     */
    fun registerToken(
        activity: Activity,
        pushConfiguration: PushConfiguration,
        notificationOptions: GamebaseNotificationOptions?,
        callback: (error: GamebaseException?) -> Unit
    )

    fun unregisterToken(activity: Activity, callback: (pushToken: String?, error: GamebaseException?) -> Unit)

    fun createNotificationChannel(context: Context)

    fun getNotificationOptions(context: Context): GamebaseNotificationOptions?
}
