package com.pridalio.android.gamebase.event.data

/**
 * An event: its category (such as "loggedOut") and its data, usually JSON.
 */
data class GamebaseEventMessage(val category: String, val data: String?)
