package com.pridalio.android.gamebase

import com.pridalio.android.gamebase.base.PreferencesUtil

/**
 * The game's entry point.
 */
object Gamebase {
    /** The provider of the last login, as the login stores it. */
    @JvmStatic
    fun getLastLoggedInProvider(): String? = PreferencesUtil.getString("auth_last_logged_in_provider", null)
}
