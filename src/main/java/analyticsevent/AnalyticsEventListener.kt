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

/** Hears the game user data sent, with the user level, and its result. */
interface GameUserDataListener {
    fun onSetGameUserData(level: Int?, userData: GameUserData?, gamebaseException: GamebaseException?)
}

/** Hears a level-up sent, and its result. */
interface LevelUpListener {
    fun onTraceLevelUp(level: Int?, levelUpData: LevelUpData?, gamebaseException: GamebaseException?)
}

/** Hears a purchase completed, and its result. */
interface PurchaseCompleteListener {
    fun onPurchaseCompleted(level: Int?, paymentSeq: String, gamebaseException: GamebaseException?)
}

/** Hears that the user level was reset, and why. */
interface ResetUserLevelListener {
    fun onResetUserLevel(category: String?)
}
