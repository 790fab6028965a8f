package protocol

import com.pridalio.android.gamebase.base.GamebaseException

/**
 * The connection a request went through, handed to its [ResponseCallback].
 */
interface Request

/**
 * Called once per request: with the server's answer, or with the error that ended the request
 * (timeout, cancel, closed or failed connection).
 */
fun interface ResponseCallback {
    fun onResponse(request: Request, response: ApiResponse?, error: GamebaseException?)
}

/**
 * Receives the server's pushes: the messages that answer no request.
 */
fun interface MessageListener {
    fun onMessage(response: ApiResponse)
}
