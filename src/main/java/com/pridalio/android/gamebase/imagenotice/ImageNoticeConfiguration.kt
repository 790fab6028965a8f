package com.pridalio.android.gamebase.imagenotice

import android.graphics.Color
import androidx.annotation.ColorInt
import androidx.annotation.Keep
import com.pridalio.android.gamebase.base.ValueObject

/**
 * How image notices show: the colour behind them, how long a page may take to start loading
 * before the notice closes with the timeout error (6901), and whether a custom-scheme click
 * closes the notice. A null configuration stands for the builder's defaults.
 */
class ImageNoticeConfiguration private constructor(
    val backgroundColor: Int,
    val timeoutMs: Long,
    val isAutoCloseByCustomScheme: Boolean
) : ValueObject() {

    @Keep
    class Builder internal constructor() {
        private var backgroundColor = Color.parseColor("#80000000")
        private var timeoutMs = 5000L
        private var autoCloseByCustomScheme = true

        fun setBackgroundColor(@ColorInt backgroundColor: Int): Builder = apply { this.backgroundColor = backgroundColor }

        fun setTimeout(timeoutMs: Long): Builder = apply { this.timeoutMs = timeoutMs }

        fun enableAutoCloseByCustomScheme(enable: Boolean): Builder = apply { autoCloseByCustomScheme = enable }

        fun build() = ImageNoticeConfiguration(backgroundColor, timeoutMs, autoCloseByCustomScheme)
    }

    companion object {
        @Keep
        @JvmStatic
        fun newBuilder(): Builder = Builder()
    }
}
