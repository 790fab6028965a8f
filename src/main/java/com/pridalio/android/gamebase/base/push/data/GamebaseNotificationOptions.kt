package com.pridalio.android.gamebase.base.push.data

import com.pridalio.android.gamebase.base.ValueObject

/**
 * How push notifications are shown.
 */
class GamebaseNotificationOptions : ValueObject()
