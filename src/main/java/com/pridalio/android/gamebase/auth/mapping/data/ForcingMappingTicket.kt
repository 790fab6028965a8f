package com.pridalio.android.gamebase.auth.mapping.data

import com.pridalio.android.gamebase.base.ValueObject

/**
 * Leave to map an identity provider's account that another user holds.
 */
class ForcingMappingTicket(
    val forcingMappingKey: String?,
    val mappedUserId: String?,
    val idPCode: String?,
    val accessToken: String?
) : ValueObject()
