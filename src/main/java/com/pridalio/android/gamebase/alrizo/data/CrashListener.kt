package com.pridalio.android.gamebase.alrizo.data

/**
 * Gives the user fields that a reported crash carries; read when the crash is reported.
 */
interface CrashListener {
    val userFields: Map<String, Any>
}
