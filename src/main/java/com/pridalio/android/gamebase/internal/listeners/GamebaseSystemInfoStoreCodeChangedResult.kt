package com.pridalio.android.gamebase.internal.listeners

import com.pridalio.android.gamebase.base.ValueObject

/**
 * Store code change information.
 *
 */
data class GamebaseSystemInfoStoreCodeChangedResult(val currStoreCode: String?, val newStoreCode: String) : ValueObject()
