package com.pridalio.android.gamebase

/**
 * Whether the game uses the client setting.
 */
class ClientSetting {
    @Volatile
    private var enabled = false

    fun setEnabled(enabled: Boolean) {
        this.enabled = enabled
    }

    fun isEnabled(): Boolean = enabled
}
