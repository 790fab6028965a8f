package com.pridalio.android.gamebase

import android.app.Activity
import com.pridalio.android.gamebase.base.GamebaseError
import com.pridalio.android.gamebase.base.GamebaseException
import com.pridalio.android.gamebase.base.log.Logger
import com.pridalio.android.gamebase.community.CommunityConfiguration

class CommunityStaticWrapper {
    companion object {
        private const val TAG = "GamebaseCoreCommunityStaticWrapper"

        /**
         * `Activity` 를 전달받아 Community 화면을 활성화 한다.<br></br>
         * `CommunityConfiguration.forcedURL` 은 필수 입력값이다.
         *
         * @param activity `Activity`
         * @param configuration `CommunityConfigration` 설정값
         * @param callback 결과 콜백
         */
        @JvmStatic
        fun openContact(activity: Activity?, configuration: CommunityConfiguration?, callback: GamebaseCallback?) =
            open("openContact", activity, configuration, callback, requireForcedURL = true)

        /**
         * Shows the community page the library builds in a popup: the launching information's
         * community URL with a short-term ticket for the logged-in user, the configuration's
         * additional URL, extra data and parameters, and the device's values.
         */
        @JvmStatic
        fun openCommunity(activity: Activity?, configuration: CommunityConfiguration?, callback: GamebaseCallback?) =
            open("openCommunity", activity, configuration, callback, requireForcedURL = false)

        // The checks openContact and openCommunity share; only openContact requires a forced URL.
        private fun open(name: String, activity: Activity?, configuration: CommunityConfiguration?, callback: GamebaseCallback?, requireForcedURL: Boolean) {
            if (!GamebaseCoreProvider.getInstance().isInitialized()) {
                Logger.w(TAG, "Gamebase is not initialized. Please initialize Gamebase first.")
                callback?.onCallback(GamebaseError.newErrorWithAppendMessage("com.pridalio.android.gamebase.GamebaseCoreCommunityStaticWrapper", 1, "Gamebase is not initialized. Please initialize Gamebase first."))
                return
            }

            if (activity == null) {
                Logger.w(TAG, "$name() : activity should not be null")
                callback?.onCallback(GamebaseError.newErrorWithAppendMessage("com.pridalio.android.gamebase.GamebaseCoreCommunityStaticWrapper", 3, "$name() : activity should not be null"))
                return
            }

            val community = GamebaseCoreProvider.getInstance().getCommunity()
            if (community == null) {
                Logger.w(TAG, "'GamebaseCore.getInstance().community' is null")
                callback?.onCallback(GamebaseError.newErrorWithAppendMessage("com.pridalio.android.gamebase.GamebaseCoreCommunityStaticWrapper", 1, "'GamebaseCore.getInstance().community' is null"))
                return
            }

            if (configuration == null) {
                Logger.w(TAG, "$name() : configuration should not be null")
                callback?.onCallback(GamebaseError.newErrorWithAppendMessage("com.pridalio.android.gamebase.GamebaseCoreCommunityStaticWrapper", 3, "$name() : configuration should not be null"))
                return
            }

            val forcedURL = configuration.forcedURL
            // openContact requires forcedURL, and an empty string is rejected the same as null.
            if (requireForcedURL && (forcedURL == null || forcedURL.isEmpty())) {
                Logger.w(TAG, "openContact() : configuration.forcedURL should not be null or empty")
                callback?.onCallback(GamebaseError.newErrorWithAppendMessage("com.pridalio.android.gamebase.GamebaseCoreCommunityStaticWrapper", 3, "openContact() : configuration.forcedURL should not be null or empty"))
                return
            }

            // The current activity is recorded only after every check has passed.
            GamebaseCoreProvider.getInstance().activity = activity
            community.openCommunity(activity, Gamebase.getUserID(), configuration) { exception ->
                notifyCallback(
                    callback,
                    exception
                ) }
        }

        private fun notifyCallback(callback: GamebaseCallback?, exception: GamebaseException?) {
            callback?.onCallback(exception)
        }
    }
}
