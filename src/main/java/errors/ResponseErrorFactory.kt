package errors

import com.pridalio.android.gamebase.base.GamebaseException
import protocol.ApiResponse

/**
 * The error a failed server answer becomes: the server's result code and message, named after
 * the API.
 */
object ResponseErrorFactory {
    @JvmStatic
    fun create(response: ApiResponse, domain: String, apiName: String): GamebaseException =
        GamebaseException(domain, response.returnCode(), "$apiName failed: ${response.errorMessage()}")
}
