/*
 * Holds community display settings: a URL, a background colour, extra data, an additional URL and
 * its parameters. The constructor is private, so objects are made with the companion's
 * newBuilder(), then chained setter calls, then build(). Each setter returns the same Builder,
 * which makes chaining possible.
 */
package com.pridalio.android.gamebase.community

import android.graphics.Color
import androidx.annotation.Keep
import com.pridalio.android.gamebase.base.ValueObject

/**
 * @property forcedURL 커뮤니티 강제 접속 주소
 * @property backgroundColor 커뮤니티 배경 색상
 * @property extraData 추가 확장 정보
 * @property additionalURL 추가 확장 주소
 * @property additionalParameters 추가 확장 주소의 Key, Value 로 구성되는 파라메터 정보
 */
class CommunityConfiguration private constructor(
    val forcedURL: String?,
    val backgroundColor: Int,
    val extraData: Map<String, String>,
    val additionalURL: String?,
    val additionalParameters: Map<String, String>
) : ValueObject() {
    /**
     * Mutable and not synchronized. Fields that are never set keep the defaults declared at the
     * bottom.
     */
    @Keep
    class Builder {

        /**
         * Passes the builder's own map instances to the new object as they are; it does not copy
         * them.
         */
        fun build(): CommunityConfiguration {
            return CommunityConfiguration(
                forcedURL,
                backgroundColor,
                extraData,
                additionalURL,
                additionalParameters
            )
        }

        /**
         * Passing null clears a URL that an earlier call set.
         */
        fun setForcedURL(forcedURL: String?): Builder {
            this.forcedURL = forcedURL
            return this
        }

        fun setBackgroundColor(backgroundColor: Int): Builder {
            this.backgroundColor = backgroundColor
            return this
        }

        /**
         * Merges into the accumulated map instead of replacing it. For example, calling with {a=1}
         * and then {a=2, b=3} leaves {a=2, b=3}.
         */
        fun setExtraData(extraData: Map<String, String>): Builder {
            this.extraData.putAll(extraData)
            return this
        }

        fun setAdditionalURL(additionalURL: String?): Builder {
            this.additionalURL = additionalURL
            return this
        }

        fun setAdditionalParameters(additionalParameters: Map<String, String>): Builder {
            this.additionalParameters.putAll(additionalParameters)
            return this
        }

        private var forcedURL: String? = null;
        /**
         * The default is a semi-transparent black written in #AARRGGBB form, used when
         * setBackgroundColor is never called.
         */
        private var backgroundColor: Int = Color.parseColor("#CC000000");
        private var extraData = hashMapOf<String, String>();
        private var additionalURL: String? = null;
        private var additionalParameters = hashMapOf<String, String>();
    }

    companion object {
        @Keep
        @JvmStatic
        fun newBuilder() = Builder()
    }
}
