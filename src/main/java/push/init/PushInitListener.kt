package push.init

import com.pridalio.android.gamebase.base.GamebaseException
import com.pridalio.android.gamebase.base.push.GamebaseToastPushInitSettings
import com.pridalio.android.gamebase.base.push.PushConfiguration
import com.pridalio.android.gamebase.base.push.data.GamebaseNotificationOptions
import pushinit.PushListener

/**
 * Push configuration 및 Message 수신을 위한 [GamebaseNotificationOptions] 에 대한 설정이 완료 되었을 때 콜백을 받는 리스너입니다.
 */
interface PushInitListener : PushListener {
    /**
     * All four arguments are nullable, so the listener has to check each one, including exception,
     * before using it.
     */
    fun onPushInitResult(
        gamebasePushSettings: GamebaseToastPushInitSettings?,
        pushConfiguration: PushConfiguration?,
        notificationOptions: GamebaseNotificationOptions?,
        exception: GamebaseException?
    )
}
