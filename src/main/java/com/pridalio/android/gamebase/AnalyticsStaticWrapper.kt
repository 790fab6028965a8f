/*
 * Forwards game user profile data and level-up records from static calls to the analytics
 * controller that GamebaseCoreProvider holds. Each method first checks that the provider reports
 * itself initialized. It looks up the controller only when the argument is non-null. For every
 * rejected case it logs a warning instead of throwing or reporting back to the caller.
 */
package com.pridalio.android.gamebase

import com.pridalio.android.gamebase.analytics.data.GameUserData
import com.pridalio.android.gamebase.analytics.data.LevelUpData
import com.pridalio.android.gamebase.base.log.Logger

class AnalyticsStaticWrapper {
    companion object {
        /**
         * set user profile information
         *
         * @param userData game user data
         */
        @JvmStatic
        fun setGameUserData(userData: GameUserData?) {
            if (!GamebaseCoreProvider.getInstance().isInitialized()) {
                Logger.w(TAG, "setGameUserData() : Gamebase is not initialized. Please initialize Gamebase first.")
                return
            }

            // The controller is fetched only for non-null data. A null argument and a missing
            // controller both fall to the else branch, whose warning names only the null argument.
            val analyticsController = userData?.let { GamebaseCoreProvider.getInstance().getAnalytics() }
            if (userData != null && analyticsController != null) {
                analyticsController.setGameUserData(userData)
            } else {
                Logger.w(TAG, "setGameUserData() : userData is null")
            }
        }

        /**
         * trace level up
         *
         * @param levelUpData level up data
         */
        @JvmStatic
        fun traceLevelUp(levelUpData: LevelUpData?) {
            if (!GamebaseCoreProvider.getInstance().isInitialized()) {
                Logger.w(TAG, "traceLevelUp() : Gamebase is not initialized. Please initialize Gamebase first.")
                return
            }

            // Same pattern as setGameUserData: a null levelUpData or a missing controller leads to
            // the warning below.
            val analyticsController = levelUpData?.let { GamebaseCoreProvider.getInstance().getAnalytics() }
            if (levelUpData != null && analyticsController != null) {
                analyticsController.setLevelUpData(levelUpData)
            } else {
                Logger.w(TAG, "traceLevelUp() : levelUpData should not be null.")
            }
        }

        private const val TAG = "GamebaseCoreAnalyticsStaticWrapper"
    }
}
