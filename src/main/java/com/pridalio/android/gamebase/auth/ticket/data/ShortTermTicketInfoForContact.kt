/*
 * Value object pairing a ticket with its purpose and user id, printed as JSON.
 */
package com.pridalio.android.gamebase.auth.ticket.data

import com.pridalio.android.gamebase.base.ValueObject

class ShortTermTicketInfoForContact(
    val ticket: String,
    val purpose: String,
    val userId: String
) : ValueObject() {
    override fun toString(): String {
        return toJsonString()
    }
}
