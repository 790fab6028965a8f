/*
 * Declares account withdrawal as a suspend call that yields null on success or the error, plus a
 * callback form that launches it on AppScope.
 */
package com.pridalio.android.gamebase.auth.withdrawal

import app.util2.AppScope
import com.pridalio.android.gamebase.GamebaseCallback
import com.pridalio.android.gamebase.base.GamebaseException

interface Withdrawable {

    suspend fun withdrawSuspend(
        userId: String,
        accessToken: String,
    ): GamebaseException?

    fun withdraw(
        userId: String,
        accessToken: String,
        callback: GamebaseCallback?,
    ) {
        // Returns immediately; the optional callback gets the result later, and a null callback
        // drops it.
        AppScope.launchNamed("Withdrawable.withdraw") {
            val err = withdrawSuspend(userId, accessToken)
            callback?.onCallback(err)
        }
    }
}
