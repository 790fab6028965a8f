/*
 * Exposes terms operations as JVM static functions, each gated on the shared GamebaseCoreProvider
 * instance being initialized. When it is not, the function logs a warning, reports an error with
 * code 1 to the callback if there is one, and returns. Otherwise it stores a non-null activity on
 * the provider and forwards the call to TermsRequestApi with the provider's terms component. Only
 * showTerms passes the activity on to the API, while queryTerms and updateTerms use it just to
 * update the provider. isTermsUpdateRequired skips both the initialization check and the activity
 * step.
 */
package com.pridalio.android.gamebase

import terms.TermsRequestApi

import android.app.Activity

import com.pridalio.android.gamebase.base.GamebaseError
import com.pridalio.android.gamebase.base.data.GamebaseDataContainer
import com.pridalio.android.gamebase.base.log.Logger
import com.pridalio.android.gamebase.terms.GamebaseTermsConfiguration
import com.pridalio.android.gamebase.terms.data.GamebaseQueryTermsResult
import com.pridalio.android.gamebase.terms.data.GamebaseUpdateTermsConfiguration

// Static terms entry points: calls fail with an error until Gamebase is initialized.
class TermsStaticWrapper {
    companion object {

        @JvmStatic
        @GamebaseCoreProvider.Exposed
        @GamebaseCoreProvider.Logged
        fun queryTerms(activity: Activity?, callback: GamebaseDataCallback<GamebaseQueryTermsResult>?) {
            // The check runs before the activity is stored, so a call made before initialization
            // leaves the provider's activity unchanged.
            if (!GamebaseCoreProvider.getInstance().isInitialized()) {
                val message = "Gamebase is not initialized. Please initialize Gamebase first."
                Logger.w("GamebaseCoreTermsStaticWrapper", message)
                if (callback != null) {
                    // The data argument is null because there is no result, and the error carries
                    // code 1 with the same message as the log line. With a null callback, the
                    // failure shows only in the log.
                    callback.onCallback(null, GamebaseError.newErrorWithAppendMessage("com.pridalio.android.gamebase.GamebaseCoreTermsStaticWrapper", 1, message))
                }
                return
            }
            if (activity != null) GamebaseCoreProvider.getInstance().activity = activity
            // The activity is not forwarded here, so the API gets only the component and the
            // callback.
            TermsRequestApi.queryTerms(GamebaseCoreProvider.getInstance().termsComponent, callback)
        }

        @JvmStatic
        @GamebaseCoreProvider.Exposed
        @GamebaseCoreProvider.Logged
        fun showTerms(activity: Activity?, configuration: GamebaseTermsConfiguration?, callback: GamebaseDataCallback<GamebaseDataContainer>?) {
            if (!GamebaseCoreProvider.getInstance().isInitialized()) {
                val message = "Gamebase is not initialized. Please initialize Gamebase first."
                Logger.w("GamebaseCoreTermsStaticWrapper", message)
                if (callback != null) {
                    callback.onCallback(null, GamebaseError.newErrorWithAppendMessage("com.pridalio.android.gamebase.GamebaseCoreTermsStaticWrapper", 1, message))
                }
                return
            }
            if (activity != null) GamebaseCoreProvider.getInstance().activity = activity
            // This is the only terms call that hands the activity, possibly null, on to
            // TermsRequestApi.
            TermsRequestApi.showTerms(GamebaseCoreProvider.getInstance().termsComponent, activity, configuration, callback)
        }

        @JvmStatic
        @GamebaseCoreProvider.Exposed
        @GamebaseCoreProvider.Logged
        fun updateTerms(activity: Activity?, configuration: GamebaseUpdateTermsConfiguration?, callback: GamebaseCallback?) {
            if (!GamebaseCoreProvider.getInstance().isInitialized()) {
                val message = "Gamebase is not initialized. Please initialize Gamebase first."
                Logger.w("GamebaseCoreTermsStaticWrapper", message)
                if (callback != null) {
                    // GamebaseCallback takes only an error, so the failure is reported without the
                    // null data argument used by the two functions above.
                    callback.onCallback(GamebaseError.newErrorWithAppendMessage("com.pridalio.android.gamebase.GamebaseCoreTermsStaticWrapper", 1, message))
                }
                return
            }
            if (activity != null) GamebaseCoreProvider.getInstance().activity = activity
            TermsRequestApi.updateTerms(GamebaseCoreProvider.getInstance().termsComponent, configuration, callback)
        }

        @JvmStatic
        fun isTermsUpdateRequired(): Boolean = TermsRequestApi.isTermsUpdateRequired(GamebaseCoreProvider.getInstance().termsComponent)
    }
}
