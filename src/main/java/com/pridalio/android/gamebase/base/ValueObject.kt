package com.pridalio.android.gamebase.base

/**
 * Base of the library's data types: each maps to and from JSON through JsonUtil.
 */
open class ValueObject {
    open fun toJsonString(): String = JsonUtil.toJSONString(this)

    override fun toString(): String = toJsonString()

    companion object {
        /** Throws when the text is null or not JSON of the class. */
        @JvmStatic
        fun <T> fromJson(jsonString: String?, classOfT: Class<T>): T =
            JsonUtil.fromJson(requireNotNull(jsonString) { "The JSON string is null." }, classOfT)
    }
}
