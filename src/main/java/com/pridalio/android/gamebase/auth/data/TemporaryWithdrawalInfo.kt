package com.pridalio.android.gamebase.auth.data

import com.pridalio.android.gamebase.base.ValueObject

/**
 * A temporary withdrawal: the user is withdrawn at the end of the grace period (epoch
 * milliseconds) unless the withdrawal is cancelled before.
 */
class TemporaryWithdrawalInfo(val gracePeriodDate: Long) : ValueObject()
