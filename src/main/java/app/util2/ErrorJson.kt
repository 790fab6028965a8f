/*
 * Converts a Throwable into JSON with domain, code and message, nesting each cause under "error";
 * a GamebaseException uses its own toJson.
 */
package app.util2

import com.pridalio.android.gamebase.base.GamebaseException
import org.json.JSONObject

fun toJsonObject(e: Throwable?): JSONObject {
    return when {
        // A null throwable gives an empty object.
        e == null -> JSONObject()
        e is GamebaseException -> e.toJson()
        else -> JSONObject().apply {
            put("domain", e.javaClass.toString())
            put("code", -1)
            put("message", e.message)
            e.cause?.let { cause ->
                if (cause !== e) {
                    // Skipping a cause identical to e stops a self-referencing exception from
                    // recursing forever.
                    put("error", toJsonObject(cause))
                }
            }
        }
    }
}

fun toJsonString(e: Throwable?): String {
    return toJsonObject(e).toString()
}
