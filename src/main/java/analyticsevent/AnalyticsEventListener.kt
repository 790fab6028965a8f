package analyticsevent

import com.pridalio.android.gamebase.analytics.data.GameUserData
import com.pridalio.android.gamebase.analytics.data.LevelUpData
import com.pridalio.android.gamebase.auth.data.AuthToken
import com.pridalio.android.gamebase.base.GamebaseException

/**
 * Hears a login, with its token, provider and additional information.
 */
interface AnalyticsEventListener {
    fun onLoggedIn(authToken: AuthToken, providerName: String?, additionalInfo: String?)
}

/** Any of the analytics controller's listeners (the ones below and PurchaseRequestListener). */
interface AnalyticsListener

/** Hears the game user data sent, with the user level, and its result. */
interface GameUserDataListener : AnalyticsListener {
    fun onSetGameUserData(level: Int?, userData: GameUserData?, gamebaseException: GamebaseException?)
}

/** Hears a level-up sent, and its result. */
interface LevelUpListener : AnalyticsListener {
    fun onTraceLevelUp(level: Int?, levelUpData: LevelUpData?, gamebaseException: GamebaseException?)
}

/** Hears a purchase completed, and its result. */
interface PurchaseCompleteListener : AnalyticsListener {
    fun onPurchaseCompleted(level: Int?, paymentSeq: String, gamebaseException: GamebaseException?)
}

/** Hears that the user level was reset, and why. */
interface ResetUserLevelListener : AnalyticsListener {
    fun onResetUserLevel(category: String?)
}
