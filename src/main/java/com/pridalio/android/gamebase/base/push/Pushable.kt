package com.pridalio.android.gamebase.base.push

import android.content.Context
import com.pridalio.android.gamebase.base.GamebaseException

/**
 * A push module (such as push.fcm.PushFcm), found by its name: its version and its check of the
 * app's settings.
 */
interface Pushable {
    fun getAdapterVersion(): String

    /** The module's settings error, or null when the app is set up for it. */
    fun validate(context: Context): GamebaseException?
}
