/*
 * Static entry points that open the contact screen or fetch the contact URL through the contact
 * module that GamebaseCoreProvider holds. Each call checks initialization and whether the module
 * is present. Failures reach the caller's callback as GamebaseError values with code 1 or 3 rather
 * than being thrown. On success the module's result goes back through the private notifyCallback
 * overloads. A null configuration is replaced by a default built with ContactConfiguration's
 * builder.
 */
package com.pridalio.android.gamebase

import android.app.Activity
import com.pridalio.android.gamebase.base.GamebaseError
import com.pridalio.android.gamebase.base.GamebaseException
import com.pridalio.android.gamebase.base.log.Logger
import com.pridalio.android.gamebase.contact.ContactConfiguration

class ContactStaticWrapper {
    companion object {
        private const val TAG = "GamebaseCoreContactStaticWrapper"

        /**
         * `Activity` 를 전달받아 Contact 화면을 활성화 한다.
         *
         * @param activity `Activity`
         * @param configuration `ContactConfigration` 설정값
         * @param callback 결과 콜백
         */
        @JvmStatic
        fun openContact(activity: Activity?, configuration: ContactConfiguration?, callback: GamebaseCallback?) {
            if (!GamebaseCoreProvider.getInstance().isInitialized()) {
                Logger.w(TAG, "Gamebase is not initialized. Please initialize Gamebase first.")
                callback?.onCallback(GamebaseError.newErrorWithAppendMessage("com.pridalio.android.gamebase.GamebaseCoreContactStaticWrapper", 1, "Gamebase is not initialized. Please initialize Gamebase first."))
                return
            }

            // The activity is checked before the module lookup, so a null activity is reported
            // with code 3 even when the contact module is also missing.
            if (activity == null) {
                Logger.w(TAG, "openContact() : activity should not be null")
                callback?.onCallback(GamebaseError.newErrorWithAppendMessage("com.pridalio.android.gamebase.GamebaseCoreContactStaticWrapper", 3, "openContact() : activity should not be null"))
                return
            }

            val contact = GamebaseCoreProvider.getInstance().getContact()
            if (contact == null) {
                Logger.w(TAG, "'GamebaseCore.getInstance().contact' is null")
                callback?.onCallback(GamebaseError.newErrorWithAppendMessage("com.pridalio.android.gamebase.GamebaseCoreContactStaticWrapper", 1, "'GamebaseCore.getInstance().contact' is null"))
                return
            }

            // The activity is stored on the provider only after every check has passed, so a
            // failed call leaves the previously stored activity in place.
            GamebaseCoreProvider.getInstance().activity = activity
            val _configuration = configuration ?: ContactConfiguration.newBuilder().build()
            contact.openContact(activity, _configuration) { exception -> notifyCallback(callback, exception) }
        }

        /**
         * Contact URL 을 요청한다.
         *
         * @param configuration Contact 설정값
         * @param callback Contact URL을 받아오는 콜백
         */
        @JvmStatic
        fun requestContactUrl(configuration: ContactConfiguration?, callback: GamebaseDataCallback<String?>?) {
            // Unlike openContact, this method checks the callback first. A null callback ends the
            // call before any other check, because there is nowhere to deliver the URL or an
            // error; the failure is only logged.
            if (callback == null) {
                Logger.w(TAG, "requestContactURL() : callback should not be null")
                return
            }

            if (!GamebaseCoreProvider.getInstance().isInitialized()) {
                Logger.w(TAG, "Gamebase is not initialized. Please initialize Gamebase first.")
                // This error comes from newError with no appended message, while the
                // missing-module case below adds its message text.
                callback.onCallback(null, GamebaseError.newError("com.pridalio.android.gamebase.GamebaseCoreContactStaticWrapper", 1))
                return
            }

            val contact = GamebaseCoreProvider.getInstance().getContact()
            if (contact == null) {
                Logger.w(TAG, "'GamebaseCore.getInstance().contact' is null")
                callback.onCallback(null, GamebaseError.newErrorWithAppendMessage("com.pridalio.android.gamebase.GamebaseCoreContactStaticWrapper", 1, "'GamebaseCore.getInstance().contact' is null"))
                return
            }

            val _configuration = configuration ?: ContactConfiguration.newBuilder().build()
            // The module's URL and exception are handed to the caller as they arrive; either may
            // be null.
            contact.requestContactURL(_configuration) { url, exception -> notifyCallback(callback, url, exception) }
        }

        private fun notifyCallback(callback: GamebaseCallback?, exception: GamebaseException?) {
            callback?.onCallback(exception)
        }

        /**
         * This overload is for URL results. Its callback is non-null because requestContactUrl
         * returns early when the callback is null.
         */
        private fun notifyCallback(callback: GamebaseDataCallback<String?>, data: String?, exception: GamebaseException?) {
            callback.onCallback(data, exception)
        }
    }
}
