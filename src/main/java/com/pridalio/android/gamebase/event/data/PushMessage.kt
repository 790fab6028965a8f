package com.pridalio.android.gamebase.event.data

import com.pridalio.android.gamebase.base.ValueObject

/**
 * The data of a push event ("pushReceivedMessage", "pushClickMessage"): the message's id, title,
 * body and extras (a JSON object's text). Its text ([toString]) is its JSON.
 */
class PushMessage(val id: String?, val title: String?, val body: String?, val extras: String?) : ValueObject() {
    companion object {
        /** The message read from its JSON; null when the text is not such JSON. */
        @JvmStatic
        fun from(json: String): PushMessage? = try {
            fromJson(json, PushMessage::class.java)
        } catch (e: Exception) {
            null
        }
    }
}
