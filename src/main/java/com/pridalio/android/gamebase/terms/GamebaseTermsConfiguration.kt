package com.pridalio.android.gamebase.terms

import com.pridalio.android.gamebase.base.ValueObject

/**
 * How `TermsStaticWrapper.showTerms` shows the terms: [isForceShow] shows them even when the
 * launching information says they need not be shown; [isFixedFontSize] keeps the page's text size
 * whatever the device's font scale.
 */
class GamebaseTermsConfiguration @JvmOverloads constructor(
    val isForceShow: Boolean = false,
    val isFixedFontSize: Boolean = false
) : ValueObject()
