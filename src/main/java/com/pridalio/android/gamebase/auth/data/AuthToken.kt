package com.pridalio.android.gamebase.auth.data

import com.pridalio.android.gamebase.auth.mapping.data.ForcingMappingTicket
import com.pridalio.android.gamebase.base.ValueObject

/**
 * What a login gives: the user and the token of the session, the providers mapped to the user
 * and the user's temporary withdrawal, if any. A mapping refused because the provider's account
 * belongs to another user carries the ticket that forces it.
 */
class AuthToken(
    val userId: String?,
    val accessToken: String?,
    val idPList: List<String>? = null,
    private val temporaryWithdrawal: TemporaryWithdrawalInfo? = null,
    val forcingMappingTicket: ForcingMappingTicket? = null
) : ValueObject() {
    fun getTemporaryWithdrawalInfo(): TemporaryWithdrawalInfo? = temporaryWithdrawal
}
