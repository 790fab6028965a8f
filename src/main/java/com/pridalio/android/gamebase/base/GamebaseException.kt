package com.pridalio.android.gamebase.base

import org.json.JSONObject

/**
 * The library's error: a domain (where it arose), a code, a message, an optional cause and
 * optional string extras. It travels as JSON (toJsonString / from).
 */
open class GamebaseException(
    val domain: String?,
    val code: Int,
    message: String?,
    cause: Throwable? = null
) : Exception(message, cause) {
    private val extras = mutableMapOf<String, String?>()

    constructor(domain: String?, code: Int, cause: Throwable?) : this(domain, code, cause?.message, cause)

    fun putExtra(key: String, value: String?) {
        extras[key] = value
    }

    fun getExtraString(key: String): String? = extras[key]

    fun toJson(): JSONObject = JSONObject().apply {
        put("domain", domain)
        put("code", code)
        put("message", message)
        if (extras.isNotEmpty()) put("extras", JSONObject(extras.toMap()))
        cause?.let { if (it !== this@GamebaseException) put("error", app.util2.toJsonObject(it)) }
    }

    fun toJsonString(): String = toJson().toString()

    companion object {
        /** Reads an error written by toJsonString; null or text that is not such JSON gives null. */
        @JvmStatic
        fun from(jsonString: String?): GamebaseException? {
            if (jsonString.isNullOrBlank()) return null
            return try {
                from(JSONObject(jsonString))
            } catch (e: Exception) {
                null
            }
        }

        private fun from(json: JSONObject): GamebaseException {
            val cause = json.optJSONObject("error")?.let { from(it) }
            return GamebaseException(
                json.optString("domain").ifEmpty { null },
                json.optInt("code", -1),
                if (json.isNull("message")) null else json.optString("message"),
                cause
            ).apply {
                json.optJSONObject("extras")?.let { extras ->
                    extras.keys().forEach { putExtra(it, if (extras.isNull(it)) null else extras.optString(it)) }
                }
            }
        }
    }
}
