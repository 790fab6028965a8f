package com.pridalio.android.gamebase.observer

/** A change an observer data tells: its type and its values ("code", "message", "data"). */
class ObserverMessage(val type: String?, val data: Map<String, Any?>?)
