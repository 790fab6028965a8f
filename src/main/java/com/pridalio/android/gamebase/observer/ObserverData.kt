package com.pridalio.android.gamebase.observer

import com.pridalio.android.gamebase.base.ValueObject

/**
 * What an observer reports: its type (such as "heartbeat") and a code.
 */
class ObserverData(val type: String?, val code: Int) : ValueObject()
