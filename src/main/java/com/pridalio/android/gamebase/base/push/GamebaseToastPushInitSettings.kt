package com.pridalio.android.gamebase.base.push

import com.pridalio.android.gamebase.base.ValueObject

/**
 * The settings push is registered with: the push app key and the push type.
 */
class GamebaseToastPushInitSettings(val appKey: String?, val pushType: String?) : ValueObject()
