package com.pridalio.android.gamebase.contact

import androidx.annotation.Keep
import com.pridalio.android.gamebase.base.ValueObject

/**
 * @property extraData extra values the customer-service page of the library's own type gets, as
 * one JSON parameter
 */
class ContactConfiguration private constructor(
    val extraData: Map<String, String>
) : ValueObject() {
    @Keep
    class Builder {
        private val extraData = hashMapOf<String, String>()

        /** Merges into the builder's map, as CommunityConfiguration's does. */
        fun setExtraData(extraData: Map<String, String>): Builder {
            this.extraData.putAll(extraData)
            return this
        }

        fun build(): ContactConfiguration = ContactConfiguration(HashMap(extraData))
    }

    companion object {
        @Keep
        @JvmStatic
        fun newBuilder() = Builder()
    }
}
