/*
 * Callback for an API result: a code, an optional message, a JSON body and an exception.
 */
package app.callback

import com.pridalio.android.gamebase.base.GamebaseException
import listener.ApiListener
import org.json.JSONObject

internal interface ApiResultListener : ApiListener {
    fun onResult(code: Int, message: String?, jsonData: JSONObject?, exception: GamebaseException?)
}
