package com.pridalio.android.gamebase.auth.transfer.data

import com.pridalio.android.gamebase.base.ValueObject

/**
 * The account a user issues to move to another device.
 */
class TransferAccountInfo : ValueObject()
