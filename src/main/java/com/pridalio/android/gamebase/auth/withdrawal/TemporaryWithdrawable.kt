/*
 * Declares temporary withdrawal and its cancellation as suspend calls, each paired with a callback
 * form that launches the suspend call on AppScope. The callback forms do not return the result;
 * they deliver it to the optional callback once the coroutine finishes.
 */
package com.pridalio.android.gamebase.auth.withdrawal

import app.util2.AppScope
import app.util2.Result2
import com.pridalio.android.gamebase.GamebaseCallback
import com.pridalio.android.gamebase.GamebaseDataCallback
import com.pridalio.android.gamebase.auth.data.TemporaryWithdrawalInfo
import com.pridalio.android.gamebase.base.GamebaseException

interface TemporaryWithdrawable {

    suspend fun requestTemporaryWithdrawalSuspend(
        userId: String,
        accessToken: String
    ): Result2<GamebaseException, TemporaryWithdrawalInfo>

    fun requestTemporaryWithdrawal(
        userId: String,
        accessToken: String,
        callback: GamebaseDataCallback<TemporaryWithdrawalInfo>?,
    ) {
        // The launch is named after this method; the function itself returns at once, before the
        // request completes.
        AppScope.launchNamed("TemporaryWithdrawable.requestTemporaryWithdrawal") {
            // Exactly one callback argument is non-null: the info on success, the error on
            // failure. A null callback drops the result.
            when (val res = requestTemporaryWithdrawalSuspend(userId, accessToken)) {
                is Result2.Success -> callback?.onCallback(res.value, null)
                is Result2.Failure -> callback?.onCallback(null, res.value)
            }
        }
    }

    suspend fun cancelTemporaryWithdrawalSuspend(
        userId: String,
        accessToken: String,
    ): GamebaseException?

    fun cancelTemporaryWithdrawal(
        userId: String,
        accessToken: String,
        callback: GamebaseCallback?,
    ) {
        // onCallback receives null when the cancellation succeeded and the error otherwise.
        AppScope.launchNamed("TemporaryWithdrawable.cancelTemporaryWithdrawal") {
            val err = cancelTemporaryWithdrawalSuspend(userId, accessToken)
            callback?.onCallback(err)
        }
    }
}
