package com.pridalio.android.gamebase.terms.data

import com.pridalio.android.gamebase.base.ValueObject

/** The agreement `TermsStaticWrapper.updateTerms` sends: to which terms, and each item's answer. */
class GamebaseUpdateTermsConfiguration(
    val termsSeq: Int,
    val termsVersion: String,
    val contents: List<GamebaseTermsContent>
) : ValueObject()
