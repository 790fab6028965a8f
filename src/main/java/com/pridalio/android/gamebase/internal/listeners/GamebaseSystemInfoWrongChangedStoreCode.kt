package com.pridalio.android.gamebase.internal.listeners

import com.pridalio.android.gamebase.base.ValueObject

/**
 * When the store code is changed, the change information that did not occur normally
 *
 */
data class GamebaseSystemInfoWrongChangedStoreCode(val currStoreCode: String?, val newStoreCode: String) : ValueObject()
