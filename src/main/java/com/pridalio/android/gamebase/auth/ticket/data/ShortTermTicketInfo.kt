/*
 * Holds the ticket parsed from a server JSON response and prints itself as JSON through
 * toJsonString.
 */
package com.pridalio.android.gamebase.auth.ticket.data

import com.pridalio.android.gamebase.base.ValueObject

data class ShortTermTicketInfo(
    val ticket: String?
) : ValueObject() {

    override fun toString(): String {
        return toJsonString()
    }

    companion object {
        @JvmStatic
        fun from(json: String?): ShortTermTicketInfo? {
            var shortTermTicket: ShortTermTicketInfo? = null
            if (json != null) {
                try {
                    shortTermTicket = ValueObject.fromJson(
                        json,
                        ShortTermTicketInfo::class.java
                    )
                } catch (e: Exception) {
                }
            }
            return shortTermTicket
        }
    }
}
