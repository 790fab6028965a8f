package com.pridalio.android.gamebase.base.push

import com.pridalio.android.gamebase.base.ValueObject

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
    override fun toString(): String = toJsonString()
}
