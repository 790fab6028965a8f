package com.pridalio.android.gamebase.base.push.data

import com.pridalio.android.gamebase.base.ValueObject

/**
 * What the user agreed to receive by push: push, ads, ads at night.
 */
class GamebasePushAgreement(val pushEnabled: Boolean, val adAgreement: Boolean, val adAgreementNight: Boolean) : ValueObject()
