/*
 * Parameters for requesting a short-term ticket, printed as JSON through toJsonString.
 */
package com.pridalio.android.gamebase.auth.ticket.data

import com.pridalio.android.gamebase.base.ValueObject

data class ShortTermsTicketRequestInfo(
    val userId: String,
    val purpose: String,
    val expiresIn: Int
) : ValueObject() {

    override fun toString(): String {
        return toJsonString()
    }
}
