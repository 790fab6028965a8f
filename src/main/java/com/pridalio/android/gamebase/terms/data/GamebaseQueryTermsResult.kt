package com.pridalio.android.gamebase.terms.data

import com.pridalio.android.gamebase.base.ValueObject

/** The game's terms as the server keeps them: their sequence, version and items. */
class GamebaseQueryTermsResult(
    val termsSeq: Int,
    val termsVersion: String,
    val contents: List<GamebaseTermsContent>
) : ValueObject() {
    companion object {
        /** The terms read from their JSON; null when the text is not such JSON. */
        @JvmStatic
        fun from(json: String): GamebaseQueryTermsResult? = try {
            fromJson(json, GamebaseQueryTermsResult::class.java)
        } catch (e: Exception) {
            null
        }
    }
}
