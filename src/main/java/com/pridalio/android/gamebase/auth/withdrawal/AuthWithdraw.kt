/*
 * Sends three account requests over mGamebaseWebSocket and turns each asynchronous reply into a
 * suspend-function result: a full withdrawal, a temporary withdrawal and cancelling a temporary
 * withdrawal. Each method builds its request from the user ID and access token, plus the server
 * API version and app ID held by the class. It hands the request to mGamebaseWebSocket.request and
 * resumes its coroutine from the ResponseCallback. All three check the reply in the same order:
 * transport exception, missing response, response success, and finally an error built by
 * ResponseErrorFactory from the failed response.
 */
package com.pridalio.android.gamebase.auth.withdrawal

import app.auth.request.CancelTemporaryWithdrawalRequest
import app.auth.request.TemporaryWithdrawalRequest
import app.auth.request.WithdrawRequest
import app.util2.Result2
import protocol.ApiResponse
import protocol.ResponseCallback
import protocol.Request
import errors.ResponseErrorFactory
import util.ErrorChecker
import validation.ArgumentChecks
import com.pridalio.android.gamebase.GamebaseWebSocket
import com.pridalio.android.gamebase.auth.data.AuthToken
import com.pridalio.android.gamebase.auth.data.TemporaryWithdrawalInfo
import com.pridalio.android.gamebase.base.GamebaseError
import com.pridalio.android.gamebase.base.GamebaseException
import com.pridalio.android.gamebase.base.ValueObject
import com.pridalio.android.gamebase.base.log.Logger
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

/**
 * serverApiVersion and appId are fixed per instance and copied into every request this class
 * builds, so one instance serves one app and API version.
 */
class AuthWithdraw(
    private val mGamebaseWebSocket: GamebaseWebSocket,
    private val serverApiVersion: String,
    private val appId: String
) : Withdrawable, TemporaryWithdrawable {

    /**
     * Resolves to null when the withdrawal succeeded and to the error otherwise, so callers test
     * the result for null rather than catching an exception.
     */
    override suspend fun withdrawSuspend(
        userId: String,
        accessToken: String,
    ): GamebaseException? = suspendCoroutine { cont ->
        Logger.d(TAG, "requestWithdraw()")
        // Only this method checks an argument before building its request; the other two pass
        // userId straight through.
        ArgumentChecks.checkNotNull(userId, "userId")

        val request = WithdrawRequest(userId, accessToken, serverApiVersion, appId)
        // suspendCoroutine allows a single resume, so every branch in the callback below returns
        // right after resuming; a second resume would throw IllegalStateException.
        mGamebaseWebSocket.request(request, object : ResponseCallback {
            override fun onResponse(
                request: Request,
                response: ApiResponse?,
                exception: GamebaseException?
            ) {
                // Unlike the other two calls, any non-null exception counts as failure here,
                // without consulting ErrorChecker.isSuccess.
                if (exception != null) {
                    cont.resume(exception)
                    return
                }
                if (response == null) {
                    // 3999 is the code used for every locally detected failure in this class, here
                    // a callback that carries neither an exception nor a response.
                    cont.resume(GamebaseError.newErrorWithAppendMessage("com.pridalio.android.gamebase.auth.withdrawal.AuthWithdraw", 3999, "'response' is null!"))
                    return
                }
                // This return code also counts as a successful withdrawal.
                if (response.isSuccessful || response.returnCode() == -4100401) {
                    Logger.d(TAG, "Request withdraw successful")
                    cont.resume(null)
                    return
                }
                Logger.v(
                    TAG,
                    "Request withdraw failed (" + response.body + ")"
                )
                // Reached only for a non-null response that is unsuccessful and not the accepted
                // return code; the factory turns it into an error tagged with this class and the
                // "withdraw" operation.
                val err = ResponseErrorFactory.create(
                    response,
                    "com.pridalio.android.gamebase.auth.withdrawal.AuthWithdraw",
                    "withdraw"
                )
                cont.resume(err)
            }
        })
    }

    /**
     * Unlike the other two methods, success here carries data, so the result is a Result2 holding
     * either the error or the TemporaryWithdrawalInfo parsed from the response body.
     */
    override suspend fun requestTemporaryWithdrawalSuspend(
        userId: String,
        accessToken: String
    ): Result2<GamebaseException, TemporaryWithdrawalInfo> = suspendCoroutine { cont ->
        Logger.d(TAG, "requestTemporaryWithdrawal()")

        val request = TemporaryWithdrawalRequest(userId, accessToken, serverApiVersion, appId)
        mGamebaseWebSocket.request(request, object : ResponseCallback {
            override fun onResponse(
                request: Request,
                response: ApiResponse?,
                exception: GamebaseException?
            ) {
                // Whatever ErrorChecker.isSuccess rejects is passed on unchanged as the failure value.
                if (!ErrorChecker.isSuccess(exception)) {
                    cont.resume(Result2.failure(exception!!))
                    return
                }
                // A null response counts as a failure even when ErrorChecker accepted the
                // exception value.
                if (response == null) {
                    cont.resume(
                        Result2.failure(
                            GamebaseError.newErrorWithAppendMessage(
                                "com.pridalio.android.gamebase.auth.withdrawal.AuthWithdraw",
                                3999,
                                "'response' is null!"
                            )
                        )
                    )
                    return
                }
                if (response.isSuccessful) {
                    // Stays null if parsing throws, so a malformed body and a token without
                    // withdrawal info both end in the same 3999 failure below.
                    var authToken: AuthToken? = null
                    try {
                        authToken = ValueObject.fromJson(
                            response.body,
                            AuthToken::class.java
                        )
                    } catch (e: java.lang.Exception) {
                        // The parse exception is only logged, not returned; the caller sees the
                        // generic failure message, which includes the response.
                        Logger.v(TAG, e.message)
                    }
                    if (authToken == null || authToken.getTemporaryWithdrawalInfo() == null) {
                        cont.resume(
                            Result2.failure(
                                GamebaseError.newErrorWithAppendMessage(
                                    "com.pridalio.android.gamebase.auth.withdrawal.AuthWithdraw",
                                    3999,
                                    "Failed to get TemporaryWithdrawalInfo from response : $response"
                                )
                            )
                        )
                        return
                    }
                    Logger.d(TAG, "Request temporary withdrawal successful")
                    // The !! depends on the getter returning the same non-null value it returned
                    // in the check just above.
                    cont.resume(Result2.success(authToken.getTemporaryWithdrawalInfo()!!))
                    return
                }
                Logger.w(
                    TAG,
                    "Request temporary withdrawal failed (" + response.body + ")"
                )
                // A non-null, unsuccessful response ends here, with the error tagged as the
                // "temporaryWithdrawal" operation.
                val err = ResponseErrorFactory.create(
                    response,
                    "com.pridalio.android.gamebase.auth.withdrawal.AuthWithdraw",
                    "temporaryWithdrawal"
                )
                cont.resume(Result2.failure(err))
            }
        })
    }

    /**
     * Follows the same path as withdrawSuspend, but screens the exception through
     * ErrorChecker.isSuccess and treats only isSuccessful responses as success, with no extra
     * accepted return code.
     */
    override suspend fun cancelTemporaryWithdrawalSuspend(
        userId: String,
        accessToken: String
    ): GamebaseException? = suspendCoroutine { cont ->
        Logger.d(TAG, "cancelTemporaryWithdrawal()")

        val request = CancelTemporaryWithdrawalRequest(userId, accessToken, serverApiVersion, appId)
        mGamebaseWebSocket.request(request, object : ResponseCallback {
            override fun onResponse(
                request: Request,
                response: ApiResponse?,
                exception: GamebaseException?
            ) {
                // If isSuccess rejects a null exception, null is resumed, which callers read as
                // success.
                if (!ErrorChecker.isSuccess(exception)) {
                    cont.resume(exception)
                    return
                }
                if (response == null) {
                    cont.resume(GamebaseError.newErrorWithAppendMessage("com.pridalio.android.gamebase.auth.withdrawal.AuthWithdraw", 3999, "'response' is null!"))
                    return
                }
                if (response.isSuccessful) {
                    Logger.d(TAG, "Cancel temporary withdrawal successful")
                    cont.resume(null)
                    return
                }
                Logger.w(
                    TAG,
                    "Cancel temporary withdrawal failed (" + response.body + ")"
                )
                val err = ResponseErrorFactory.create(
                    response,
                    "com.pridalio.android.gamebase.auth.withdrawal.AuthWithdraw",
                    "cancelTemporaryWithdrawal"
                )
                cont.resume(err)
            }
        })
    }

    /**
     * TAG is the log tag for every Logger call in this class.
     */
    companion object {
        private const val TAG = "AuthWithdraw"
    }
}
