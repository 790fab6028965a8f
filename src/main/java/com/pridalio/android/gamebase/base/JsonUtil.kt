package com.pridalio.android.gamebase.base

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonParseException
import org.json.JSONTokener

/**
 * The library's one JSON mapping (field names as declared, nulls left out).
 */
object JsonUtil {
    private val gson: Gson = GsonBuilder().disableHtmlEscaping().create()

    @JvmStatic
    fun <T> fromJson(jsonString: String, classOfT: Class<T>): T =
        gson.fromJson(jsonString, classOfT) ?: throw JsonParseException("Empty JSON for ${classOfT.name}")

    @JvmStatic
    fun toJSONString(value: Any?): String = gson.toJson(value)

    /** The value as an org.json JSONObject, or JSONArray where it maps to an array. */
    @JvmStatic
    fun toJSONObject(value: Any): Any = JSONTokener(toJSONString(value)).nextValue()
}
