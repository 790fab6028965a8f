package com.pridalio.android.gamebase.auth.data

import com.pridalio.android.gamebase.base.ValueObject

/**
 * Why and how long a user is banned, as the server answers a banned user's login: the ban type
 * ("TEMPORARY" or "PERMANENT"), its period (epoch milliseconds), the reason, and the customer
 * service's text and page.
 */
class BanInfo(
    val userId: String?,
    val banType: String?,
    val beginDate: Long,
    val endDate: Long,
    val message: String?,
    val csInfo: String?,
    val csUrl: String?
) : ValueObject()
