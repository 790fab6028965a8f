package com.pridalio.android.gamebase.auth.transfer.data

import com.pridalio.android.gamebase.base.ValueObject

/**
 * How a transfer account is renewed.
 */
class TransferAccountRenewConfiguration : ValueObject()
