package com.pridalio.android.gamebase

import android.graphics.Color
import androidx.annotation.ColorInt
import androidx.annotation.Keep
import com.pridalio.android.gamebase.base.ValueObject

/**
 * How a web view is shown: full screen ([STYLE_FULLSCREEN], the default) or as a popup over the
 * game's activity ([STYLE_POPUP]), its title, background colour and navigation bar, whether the
 * text zoom stays at 100% and whether a custom scheme in the scheme list closes it.
 */
class GamebaseWebViewConfiguration private constructor(
    val style: Int,
    val title: String?,
    val backgroundColor: Int,
    val isNavigationBarVisible: Boolean,
    val isFixedFontSize: Boolean,
    val isAutoCloseByCustomScheme: Boolean
) : ValueObject() {

    @Keep
    class Builder internal constructor() {
        private var style = STYLE_FULLSCREEN
        private var title: String? = null
        private var backgroundColor = Color.WHITE
        private var navigationBarVisible = true
        private var fixedFontSize = false
        private var autoCloseByCustomScheme = true

        fun setStyle(style: Int): Builder = apply { this.style = style }

        fun setTitle(title: String?): Builder = apply { this.title = title }

        fun setBackgroundColor(@ColorInt backgroundColor: Int): Builder = apply { this.backgroundColor = backgroundColor }

        fun setNavigationBarVisible(visible: Boolean): Builder = apply { navigationBarVisible = visible }

        fun enableFixedFontSize(enable: Boolean): Builder = apply { fixedFontSize = enable }

        fun enableAutoCloseByCustomScheme(enable: Boolean): Builder = apply { autoCloseByCustomScheme = enable }

        fun build() = GamebaseWebViewConfiguration(style, title, backgroundColor, navigationBarVisible, fixedFontSize, autoCloseByCustomScheme)
    }

    companion object {
        const val STYLE_FULLSCREEN = 0
        const val STYLE_POPUP = 1

        @Keep
        @JvmStatic
        fun newBuilder(): Builder = Builder()
    }
}
