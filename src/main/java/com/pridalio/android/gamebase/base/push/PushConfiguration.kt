package com.pridalio.android.gamebase.base.push

import com.pridalio.android.gamebase.base.ValueObject

/**
 * What the user agreed to receive by push.
 */
class PushConfiguration : ValueObject()
