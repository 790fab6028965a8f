/*
 * Static entry points that stop image notices or request image notice information through the
 * image notice module that GamebaseCoreProvider holds. requestImageNoticeInfo checks
 * initialization, then the module, then the activity, and reports the first failure to the
 * callback as a GamebaseError. closeImageNotices makes no initialization check. It reports only a
 * missing module, through reportEvent and a log warning, and nothing is returned to the caller.
 */
package com.pridalio.android.gamebase

import android.app.Activity
import com.pridalio.android.gamebase.base.GamebaseError
import com.pridalio.android.gamebase.base.log.Logger
import com.pridalio.android.gamebase.imagenotice.ImageNoticeConfiguration

class ImageNoticeStaticWrapper {
    companion object {
        private const val TAG = "GamebaseCoreImageNoticeStaticWrapper"

        /**
         * 이미지 공지를 종료합니다.
         *
         * @param activity `Activity`
         */
        @JvmStatic
        fun closeImageNotices(activity: Activity?) {
            val imageNotice = GamebaseCoreProvider.getInstance().getImageNotice()
            if (imageNotice == null) {
                reportEvent("closeImageNotices", "'GamebaseCore.getInstance().imageNotice' is null", null, null)
                Logger.w(TAG, "'GamebaseCore.getInstance().imageNotice' is null")
                return
            }

            // A null activity does not block closing; in that case the provider's stored activity
            // stays as it was.
            if (activity != null) {
                GamebaseCoreProvider.getInstance().activity = activity
            }
            imageNotice.stop()
        }

        @JvmStatic
        fun requestImageNoticeInfo(activity: Activity?, configuration: ImageNoticeConfiguration?, callback: GamebaseCallback?, callbackInterceptor: GamebaseDataCallback<String>?) {
            // Initialization is checked through Gamebase rather than GamebaseCoreProvider. Unlike
            // the later failures, this error carries no appended message.
            if (!Gamebase.isInitialized()) {
                callback?.onCallback(GamebaseError.newError("com.pridalio.android.gamebase.GamebaseCoreImageNoticeStaticWrapper", 1))
                return
            }

            val imageNotice = GamebaseCoreProvider.getInstance().getImageNotice()
            if (imageNotice == null) {
                callback?.onCallback(GamebaseError.newErrorWithAppendMessage("com.pridalio.android.gamebase.GamebaseCoreImageNoticeStaticWrapper", 1, "'GamebaseCore.getInstance().imageNotice' is null"))
                return
            }

            // The activity is checked after the module, so a missing module is reported with code
            // 1 even when the activity is also null.
            if (activity == null) {
                callback?.onCallback(GamebaseError.newErrorWithAppendMessage("com.pridalio.android.gamebase.GamebaseCoreImageNoticeStaticWrapper", 3, "requestImageNoticeInfo() : activity should not be null."))
                return
            }

            GamebaseCoreProvider.getInstance().activity = activity

            // The configuration and both callbacks are passed on as given, including null; unlike
            // the contact wrapper, no default configuration is built here.
            imageNotice.requestImageNoticeInfo(activity, configuration, callback, callbackInterceptor)
        }
    }
}
