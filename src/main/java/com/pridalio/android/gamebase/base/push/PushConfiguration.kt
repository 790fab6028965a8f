package com.pridalio.android.gamebase.base.push

import com.pridalio.android.gamebase.base.ValueObject
import com.pridalio.android.gamebase.base.data.GamebaseDataContainer
import org.json.JSONObject

/**
 * What the user agreed to receive by push (push, ads, ads at night), the language of the
 * notifications (null: the display language) and whether registering may ask the user for the
 * notification permission.
 */
class PushConfiguration @JvmOverloads constructor(
    val pushEnabled: Boolean,
    val adAgreement: Boolean,
    val adAgreementNight: Boolean,
    val displayLanguageCode: String? = null,
    val requestNotificationPermission: Boolean = true
) : ValueObject() {
    companion object {
        /**
         * The agreement a terms page gave: its "agreePush" counts the kinds the user agreed to, in
         * order push, ads, ads at night ("2": push and ads). Null when the container has no count.
         */
        @JvmStatic
        fun from(container: GamebaseDataContainer): PushConfiguration? {
            val count = container.data?.let { JSONObject(it).optString("agreePush").toIntOrNull() } ?: return null
            return PushConfiguration(count >= 1, count >= 2, count >= 3)
        }
    }
}
