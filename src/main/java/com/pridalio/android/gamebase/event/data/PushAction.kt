package com.pridalio.android.gamebase.event.data

import com.pridalio.android.gamebase.base.ValueObject

/**
 * The data of a "pushClickAction" event: the action's type, the message it belongs to and the
 * text the user entered (for a reply).
 */
class PushAction(val actionType: String?, val message: PushMessage?, val userText: String?) : ValueObject() {
    companion object {
        /** The action read from its JSON; null when the text is not such JSON. */
        @JvmStatic
        fun from(json: String): PushAction? = try {
            fromJson(json, PushAction::class.java)
        } catch (e: Exception) {
            null
        }
    }
}
