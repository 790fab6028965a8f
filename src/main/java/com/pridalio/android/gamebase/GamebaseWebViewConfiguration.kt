package com.pridalio.android.gamebase

import com.pridalio.android.gamebase.base.ValueObject

/**
 * How a web view is shown.
 */
class GamebaseWebViewConfiguration : ValueObject()
