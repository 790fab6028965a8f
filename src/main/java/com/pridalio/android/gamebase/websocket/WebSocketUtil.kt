/*
 * Wraps a callback-based WebSocket send in a coroutine that returns Either, with the failure on
 * the left and the response on the right. Each helper below takes a suspend function of client and
 * request and returns another function of the same shape, so delay, timeout and retry can be
 * stacked. retryWithDelayCallInTimeout stacks them as one 500 ms wait, then a first attempt with
 * no timeout, then retries that are each bounded by the timeout. When an attempt times out, the
 * client is asked to cancel its request before the failure is reported.
 */
package com.pridalio.android.gamebase.websocket

import arrow.core.Either
import com.pridalio.android.gamebase.GamebaseCallback
import com.pridalio.android.gamebase.base.GamebaseError
import com.pridalio.android.gamebase.base.GamebaseException
import com.pridalio.android.gamebase.base.log.Logger
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeout
import protocol.Request
import protocol.ApiResponse
import protocol.ResponseCallback
import protocol.WebSocketRequest
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

private const val TAG = "WebSocketUtil"
/**
 * Passed as the error domain to every GamebaseError built in this file.
 */
private const val DOMAIN = "com.pridalio.android.gamebase.websocket.WebSocketUtil"

/**
 * Bridges the client's callback into a cancellable suspension. A null client makes the safe call
 * yield null, so the elvis branch resumes at once with the null-client error instead of suspending
 * forever.
 */
internal val sendRequest : suspend (WebSocketClient?, WebSocketRequest) -> Either<GamebaseException, ApiResponse> = { client, request ->
    suspendCancellableCoroutine { continuation ->
        client?.send(request, object : ResponseCallback {
            override fun onResponse(
                aRequest: Request,
                aResponse: ApiResponse?,
                aError: GamebaseException?
            ) {
                // After withTimeout in timeoutCall cancels this coroutine, the client may still
                // call back later, so that late answer is dropped here.
                if (!continuation.isActive) {
                    // 이미 cancel 된 상태이므로 callback을 무시한다.
                    return
                }
                when {
                    (aError != null) -> continuation.resume(Either.Left(aError))
                    (aResponse == null) -> continuation.resume(Either.Left(GamebaseError.newErrorWithAppendMessage(DOMAIN,
                            999, "response is null!")))
                    else -> continuation.resume(Either.Right(aResponse))
                }
            }
        }) ?: continuation.resume(Either.Left(makeWebSocketClientNullError()))
    }
}

internal val makeWebSocketClientNullError: () -> GamebaseException = {
    GamebaseError.newErrorWithAppendMessage(
            DOMAIN,
            999, "webSocketClient is null!"
    )
}

/**
 * With retryCount 2 and every call failing, the pipeline waits 500 ms, calls f without a timeout,
 * then makes two more calls each limited to timeoutMs, for three attempts in all. The delay runs
 * only once, not between retries.
 */
internal val retryWithDelayCallInTimeout = { timeoutMs: Long,
                                             f: suspend (WebSocketClient?, WebSocketRequest) -> Either<GamebaseException, ApiResponse> ->
    delayedCall500Ms(
        retryCall(
            f,
            timeoutCall(timeoutMs, f)
        )
    )
}

internal val delayedCall500Ms = { f: suspend (WebSocketClient?, WebSocketRequest) -> Either<GamebaseException, ApiResponse> ->
    delayedCall(500L, f)
}

/**
 * Builds a new function instead of calling f. The wait happens each time the returned function
 * runs.
 */
internal val delayedCall: (Long, suspend (WebSocketClient?, WebSocketRequest) -> Either<GamebaseException, ApiResponse>) -> suspend (WebSocketClient?, WebSocketRequest) -> Either<GamebaseException, ApiResponse> =
    { delayMs: Long,
      f: suspend (WebSocketClient?, WebSocketRequest) -> Either<GamebaseException, ApiResponse> ->
        { client: WebSocketClient?, request: WebSocketRequest ->
            delay(delayMs)
            f(client, request)
        }
    }

/**
 * SDK측 Timeout 처리를 하는 function
 */
internal val timeoutCall: (Long, suspend (WebSocketClient?, WebSocketRequest) -> Either<GamebaseException, ApiResponse>) -> suspend (WebSocketClient?, WebSocketRequest) -> Either<GamebaseException, ApiResponse> =
    { timeoutMs: Long,
      f: suspend (WebSocketClient?, WebSocketRequest) -> Either<GamebaseException, ApiResponse> ->
        { webSocketClient: WebSocketClient?, webSocketRequest: WebSocketRequest ->
            try {
                withTimeout(timeoutMs) {
                    f(webSocketClient, webSocketRequest)
                }
            } catch (ex: TimeoutCancellationException) {
                Logger.w(TAG, "Timeout by SDK : No response until ${timeoutMs}ms.")
                // suspendCoroutine is not cancellable, so the caller waits until cancelRequest
                // reports back. The callback's own error e is ignored, and the timeout is reported
                // as code 101 wrapping the timeout exception.
                suspendCoroutine { continuation ->
                    webSocketClient?.cancelRequest(object : GamebaseCallback {
                        override fun onCallback(e: GamebaseException?) {
                            val exception = GamebaseError.newError(DOMAIN, 101, ex).apply {
                                // Records when the timeout was reported, as epoch milliseconds in
                                // text.
                                putExtra("trackingTime", System.currentTimeMillis().toString())
                            }
                            continuation.resume(Either.Left(exception))
                        }
                    }) ?: continuation.resume(Either.Left(makeWebSocketClientNullError()))
                }
            }
        }
    }

/**
 * 첫 요청이 실패하면 요청의 retryCount 만큼 iterableFunc로 재시도하는 function
 */
internal val retryCall: (suspend (WebSocketClient?, WebSocketRequest) -> Either<GamebaseException, ApiResponse>, suspend (WebSocketClient?, WebSocketRequest) -> Either<GamebaseException, ApiResponse>) -> suspend (WebSocketClient?, WebSocketRequest) -> Either<GamebaseException, ApiResponse> =
    { firstFunc: suspend (WebSocketClient?, WebSocketRequest) -> Either<GamebaseException, ApiResponse>,
      iterableFunc: suspend (WebSocketClient?, WebSocketRequest) -> Either<GamebaseException, ApiResponse> ->
        { client: WebSocketClient?, request: WebSocketRequest ->
            var requestResult = firstFunc(client, request)
            if (requestResult.isRight()) {
                requestResult
            } else {
                // Logs the client's current request id when there is one, else the request's API
                // id.
                Logger.d(TAG, "[${client?.currentRequest?.id ?: request.getApiId()}] Request failed")
                var retryCount = request.retryCount
                // A retryCount of zero or less skips the loop and returns the first failure. With
                // retryCount 3 and every call failing, the loop logs 2, 1 and 0 and makes four
                // attempts in total, returning the last Left.
                while (!requestResult.isRight() && retryCount > 0) {
                    retryCount--
                    Logger.d(TAG, "Request retry ($retryCount)")
                    requestResult = iterableFunc(client, request)
                }
                requestResult
            }
        }
    }
