package com.pridalio.android.gamebase.auth.transfer.data

/**
 * What of a transfer account is renewed.
 */
enum class RenewalTargetType { ID, PASSWORD, ID_PASSWORD }
