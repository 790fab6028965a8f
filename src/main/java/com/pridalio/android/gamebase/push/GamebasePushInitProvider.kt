package com.pridalio.android.gamebase.push

import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.net.Uri

import androidx.annotation.Keep

import com.pridalio.android.gamebase.base.PreferencesUtil
import com.pridalio.android.gamebase.base.log.Logger
import com.pridalio.android.gamebase.base.push.data.GamebaseNotificationOptions
import com.pridalio.android.gamebase.event.GamebaseEventHandlerManager
import com.pridalio.android.gamebase.event.data.GamebaseEventMessage

import pushclient.CloudPush
import notification.PushNotification

import pushnotification.toGamebasePushAction
import pushnotification.toGamebasePushMessage
import pushnotification.toNhnCloudOptions

// initialize
@Keep
class GamebasePushInitProvider : ContentProvider() {
    /**
     * Android creates content providers when the app process starts, before Application.onCreate,
     * so these listeners are in place even when the process is started by a push.
     */
    override fun onCreate(): Boolean {
        // 푸시 수신 리스너
        CloudPush.setReceivedListener { message, isForeground ->
            // Convert message(NhnCloudPushMessage) to GamebasePushMessage
            val gamebasePushMessage = message.toGamebasePushMessage(mutableMapOf("isForeground" to isForeground))

            // 메시지 전파
            val event = GamebaseEventMessage("pushReceivedMessage", gamebasePushMessage?.toJsonString())
            // If the conversion returns null, the event is still sent, with null data.
            GamebaseEventHandlerManager.notifyAllHandlers(event)
        }

        // 푸시 클릭 리스너
        PushNotification.setPushClickListener { message ->
            // Convert message(NhnCloudPushMessage) to GamebasePushMessage
            val gamebasePushMessage = message.toGamebasePushMessage()

            // 메시지 전파
            val event = GamebaseEventMessage("pushClickMessage", gamebasePushMessage?.toJsonString())
            GamebaseEventHandlerManager.notifyAllHandlers(event)
        }

        // 푸시 액션 클릭 리스너
        PushNotification.setPushActionListener { action ->
            // Convert PushAction to GamebasePushAction
            val gamebasePushAction = action.toGamebasePushAction()

            // 메시지 전파
            val event = GamebaseEventMessage("pushClickAction", gamebasePushAction?.toJsonString())
            GamebaseEventHandlerManager.notifyAllHandlers(event)
        }

        // Notification
        setNotificationOptions()

        return false
    }

    private fun setNotificationOptions() {
        // With no context, the push SDK's notification options are left unchanged.
        val context = context ?: return

        // registerToken stores the options under this key. When nothing is stored, or the string
        // is empty, the SDK's current options stay as they are. The provider starts before the
        // game's start opens the preferences, so it opens them itself; options that can't be read
        // are left, rather than stopping the app's start.
        val options = try {
            PreferencesUtil.initialize(context)
            val json = PreferencesUtil.getString("gamebase.push.notification.options", null)
            if (json.isNullOrEmpty()) {
                return
            }
            GamebaseNotificationOptions.from(json)
        } catch (e: Exception) {
            Logger.w("GamebasePushInitProvider", "The stored notification options are not applied: $e")
            return
        }

        PushNotification.setOptions(context, options.toNhnCloudOptions(context))
    }

    /**
     * This provider serves no data, so the CRUD methods answer null or 0.
     */
    override fun query(uri: Uri, projection: Array<String>?, selection: String?, selectionArgs: Array<String>?, sortOrder: String?): Cursor? {
        return null
    }
    override fun insert(uri: Uri, contentValues: ContentValues?): Uri? {
        return null
    }
    override fun update(uri: Uri, contentValues: ContentValues?, selection: String?, selectionArgs: Array<String>?): Int {
        return 0
    }
    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<String>?): Int {
        return 0
    }
    override fun getType(uri: Uri): String? {
        return null
    }
}
