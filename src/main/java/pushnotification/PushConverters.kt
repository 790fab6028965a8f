/*
 * Extension functions that convert NHN Cloud push SDK types into Gamebase push data types and
 * back. Agreement and token info are copied field by field into constructors. Push actions and
 * messages are rebuilt as JSON text and parsed by the Gamebase from functions. Notification
 * options go both ways, with ResourceResolver turning resource names into ids and ids back into
 * names.
 */
package pushnotification

import android.content.Context
import app.util2.ResourceResolver
import com.nhncloud.android.push.message.NhnCloudPushMessage
import com.pridalio.android.gamebase.base.JsonUtil
import com.pridalio.android.gamebase.base.push.data.GamebaseNotificationOptions
import com.pridalio.android.gamebase.base.push.data.GamebasePushAgreement
import com.pridalio.android.gamebase.base.push.data.GamebasePushTokenInfo
import com.pridalio.android.gamebase.event.data.PushAction
import com.pridalio.android.gamebase.event.data.PushMessage
import notification.NhnNotificationOptions
import notification.PushNotification
import org.json.JSONObject
import push.NhnPushTokenInfo
import pushclient.PushAgreement

fun PushAgreement.toGamebasePushAgreement(): GamebasePushAgreement {
    return GamebasePushAgreement(
            pushEnabled, adAgreement, adAgreementNight
    )
}

fun NhnPushTokenInfo.toGamebasePushTokenInfo(): GamebasePushTokenInfo {
    // The timestamp is passed in its string form, and the nested agreement is converted as well.
    return GamebasePushTokenInfo(
            token, providerType, providerId, appKey, appVersion, timestamp.toString(),
            deviceId, agreement.toGamebasePushAgreement()
    )
}

/**
 * The message is nested as a JSON object reparsed from the converted message's toString and is
 * left out when that conversion returns null; userText is included only when present.
 */
fun com.nhncloud.android.push.listener.PushAction.toGamebasePushAction(): PushAction? {

    val jsonObject = JSONObject().apply {
        put("actionType", actionType.toString())

        val pushMessage = message.toGamebasePushMessage()
        if (pushMessage != null) {
            put("message", JSONObject(pushMessage.toString()))
        }

        val userText = userText
        if (userText != null) {
            put("userText", userText)
        }
    }

    return PushAction.from(jsonObject.toString())
}

/**
 * On duplicate keys the value from extraField replaces the one from extras, e.g. extras {a=1} plus
 * {a=2, b=3} gives {a=2, b=3}. The merged map is stored as a JSON string rather than a nested
 * object, and title and body are left out when null.
 */
fun NhnCloudPushMessage.toGamebasePushMessage(
        extraField: Map<String, Any> = hashMapOf()
): PushMessage? {

    // Add extraField data
    val data = extras + extraField

    val jsonObject = JSONObject().apply {
        put("id", messageId)

        val title = title
        if (title != null) {
            put("title", title)
        }

        val body = body
        if (body != null) {
            put("body", body)
        }

        put("extras", JsonUtil.toJSONString(data))
    }

    return PushMessage.from(jsonObject.toString())
}

/**
 * Starts from the stored options, or defaults when none are stored, so settings not named here
 * keep their previous values.
 */
fun GamebaseNotificationOptions.toNhnCloudOptions(context: Context): NhnNotificationOptions {
    // Get previously set options
    var previousOptions = PushNotification.getOptions(context)
    if (previousOptions == null) {
        previousOptions = NhnNotificationOptions.newDefaultOptions()
    }

    val builder = previousOptions.builder()
            .setForegroundEnabled(isForegroundEnabled)
            .setBadgeEnabled(isBadgeEnabled)
            .setPriority(priority)

    // smallIconName is set
    if (!smallIconName.isNullOrEmpty()) {
        val iconId = getResourceId(smallIconName, context, "drawable")
        // A result of 0, which getResourceId also returns when the lookup throws, leaves the
        // previous icon in place.
        if (iconId != 0) {
            builder.setSmallIconResId(iconId)
        }
    }

    // soundFileName is set
    if (!soundFileName.isNullOrEmpty()) {
        val resourceId = getResourceId(soundFileName, context, "raw")
        if (resourceId != 0) {
            builder.setSoundResId(context, resourceId)
        }
    }

    return builder.build()
}

fun NhnNotificationOptions.toGamebaseOptions(
        context: Context
): GamebaseNotificationOptions {
    val builder = GamebaseNotificationOptions.newBuilder()
            .enableForeground(isForegroundEnabled())
            .enableBadge(isBadgeEnabled())
            .setPriority(priority)

    // 작은 아이콘 리소스 id의 이름을 설정합니다.
    resolveResourceName(smallIconResId, context)?.run {
        builder.setSmallIconName(this)
    }

    // 노티피케이션에서 사용될 사운드 리소스의 이름을 설정합니다.
    soundUri?.path?.replace("/", "")?.run {
        // The sound URI path is read as a resource id: "/42" becomes "42" and then 42; a
        // non-numeric path makes toInt throw here.
        resolveResourceName(toInt(), context)?.run {
            builder.setSoundFileName(this)
        }
    }

    return builder.build()
}

private fun resolveResourceName(
        resourceId: Int,
        context: Context
): String? {
    return ResourceResolver.getResourceName(context, resourceId)
}

/**
 * Returns 0 when name is null or ResourceResolver throws, so callers treat 0 as no resource found.
 */
private fun getResourceId(
        name: String?,
        context: Context,
        type: String?
): Int {
    var id = 0

    try {
        id = ResourceResolver.getResourceId(context, name!!, type)
    } catch (ex: Exception) {
        // ignore
    }

    return id
}
