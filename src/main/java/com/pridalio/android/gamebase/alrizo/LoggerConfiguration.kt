package com.pridalio.android.gamebase.alrizo

import androidx.annotation.Keep
import com.pridalio.android.gamebase.base.ValueObject

/**
 * Logger에서 사용하는 파라미터 값을 포함하는 객체입니다.
 *
 * @property appKey 토스트 로거 appKey
 * @property enableCrashReporter crash reporter 사용 여부
 * @property zoneType zone type
 */
class LoggerConfiguration private constructor(
        val appKey: String,
        val enableCrashReporter: Boolean,
        val zoneType: String
) : ValueObject() {

    /**
     * [LoggerConfiguration]을 생성하는 builder입니다.
     *
     * @param appKey 토스트 로거 appKey
     * @param enableCrashReporter crash reporter 사용 여부
     */
    @Keep
    data class Builder (
            private val appKey: String,
            private val enableCrashReporter: Boolean
    ) {
        /**
         * Defaults to "real" unless the three-argument constructor or setZoneType replaces it. It
         * is not a primary constructor property, so the data class equals, hashCode, toString and
         * copy ignore it.
         */
        private var zoneType: String = "real"

        /**
         * Delegates to the primary constructor first, then overwrites the "real" default.
         */
        constructor(
                appKey: String,
                enableCrashReporter: Boolean,
                zoneType: String
        ) : this(
                appKey = appKey,
                enableCrashReporter = enableCrashReporter ) {
            this.zoneType = zoneType
        }

        fun setZoneType(
                zoneType: String
        ) : Builder = apply {
            this.zoneType = zoneType
        }

        /**
         * Copies the current values, so later setZoneType calls do not change a configuration
         * already built.
         */
        fun build(): LoggerConfiguration {
            return LoggerConfiguration(
                    appKey = this.appKey,
                    enableCrashReporter = this.enableCrashReporter,
                    zoneType = zoneType
            )
        }
    }

    companion object {
        /**
         * 기본 설정 값을 가진 builder를 생성합니다.
         *
         * @param appKey 토스트 로거 appKey
         * @param enableCrashReporter crash reporter 사용 여부 (기본값 true)
         */
        @Keep
        @JvmStatic
        @JvmOverloads
        fun newBuilder(
            appKey: String,
            enableCrashReporter: Boolean = true
        ): Builder {
            // Leaves zoneType at "real". Through JvmOverloads, Java can also call
            // newBuilder(appKey), which enables the crash reporter.
            return Builder(
                appKey = appKey,
                enableCrashReporter = enableCrashReporter
            )
        }
    }
}
