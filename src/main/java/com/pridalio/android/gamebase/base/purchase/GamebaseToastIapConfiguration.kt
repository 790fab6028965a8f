package com.pridalio.android.gamebase.base.purchase

import org.json.JSONObject

/**
 * The settings the store is initialized with: the game's purchase app key and the store it sells
 * through.
 */
data class GamebaseToastIapConfiguration(val appKey: String, val storeCode: String) {
    /** The settings as the stability report records them. */
    fun toPurchaseInitSettings(): JSONObject = JSONObject().put("appKey", appKey).put("storeCode", storeCode)
}
