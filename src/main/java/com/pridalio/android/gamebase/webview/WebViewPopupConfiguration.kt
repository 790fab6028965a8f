package com.pridalio.android.gamebase.webview

import android.graphics.Color
import android.view.ViewGroup
import androidx.annotation.ColorInt
import androidx.annotation.DrawableRes
import androidx.annotation.Keep
import com.pridalio.android.gamebase.R
import com.pridalio.android.gamebase.base.ValueObject
import kotlinx.coroutines.Job

/**
 * WebView 팝업의 Configuration 클래스입니다.
 */
@Suppress("unused")
class WebViewPopupConfiguration private constructor(
    val calcRule: Int,
    val widthRatio: Float,
    val heightRatio: Float,
    val widthDp: Int,
    val heightDp: Int,
    val webViewListener: GamebasePopupWebView.WebViewListener?,
    val dimmedBackgroundColor: Int,
    val floatingCloseButtonEnabled: Boolean,
    val floatingCloseButtonImageResource: Int,
    val floatingCloseButtonPosition: WebViewPopupFloatingCloseButtonPosition,
    val floatingCloseButtonSizeDp: Int,
    val floatingCloseButtonOffsetDp: Int,
    val closeOnHttpError: Boolean,
    val closeOnTouchOutside: Boolean,
    val showProgressOnLoading: Boolean,
    val customTimeoutJob: Job?
) : ValueObject() {

    /**
     * @suppress
     */
    @Keep
    class Builder internal constructor() {
        /**
         * The defaults are ratio 1F and size MATCH_PARENT on both axes. Setters store values
         * without range checks, so a ratio outside 0.0~1.0 is kept as given.
         */
        private var widthRatio: Float = 1F
        private var heightRatio: Float = 1F
        private var widthDp: Int = ViewGroup.LayoutParams.MATCH_PARENT
        private var heightDp: Int = ViewGroup.LayoutParams.MATCH_PARENT
        private var webViewListener: GamebasePopupWebView.WebViewListener? = null
        /**
         * "#80000000" is ARGB: black with alpha 0x80, which is 128 of 255, about 50% opacity.
         */
        private var dimmedBackgroundColor = Color.parseColor("#80000000")
        private var floatingCloseButtonEnabled: Boolean = false
        /**
         * By default the button uses the library's own close-button drawable.
         */
        private var floatingCloseButtonImageResource: Int =
            R.drawable.gamebase_community_close_button_image
        private var floatingCloseButtonPosition: WebViewPopupFloatingCloseButtonPosition =
            WebViewPopupFloatingCloseButtonPosition.TOP_RIGHT
        private var floatingCloseButtonSizeDp: Int = 0
        private var floatingCloseButtonOffsetDp: Int = 0
        private var closeOnHttpError: Boolean = false
        /**
         * Both automatic-close options default to false, and the loading progress bar defaults to
         * true.
         */
        private var closeOnTouchOutside: Boolean = false
        private var showProgressOnLoading: Boolean = true
        /**
         * Stays null unless setCustomTimeoutJob is called. The same Job reference is passed to
         * build and is not copied.
         */
        private var customTimeoutJob: Job? = null
        private var calcRule: Int = 0

        /**
         * Enable or disable floating close button.
         *
         * @param floatingCloseButtonEnabled whether enable or not
         * @return WebViewPopupConfiguration.Builder
         */
        fun enableFloatingCloseButton(floatingCloseButtonEnabled: Boolean): Builder {
            // Each setter overwrites its field and returns this builder, so calls can be chained
            // and the last call for a field wins.
            this.floatingCloseButtonEnabled = floatingCloseButtonEnabled
            return this
        }

        /**
         * Define image resource of floating close button.
         *
         * @param floatingCloseButtonImageResource Resource ID
         * @return WebViewPopupConfiguration.Builder
         */
        fun setFloatingCloseButtonImageResource(@DrawableRes floatingCloseButtonImageResource: Int): Builder {
            this.floatingCloseButtonImageResource = floatingCloseButtonImageResource
            return this
        }

        /**
         * Define image position of floating close button.
         *
         * @param floatingCloseButtonPosition Image Position
         * @return WebViewPopupConfiguration.Builder
         */
        fun setFloatingCloseButtonPosition(floatingCloseButtonPosition: WebViewPopupFloatingCloseButtonPosition): Builder {
            this.floatingCloseButtonPosition = floatingCloseButtonPosition
            return this
        }

        /**
         * Define size of floating close button by DP unit.
         *
         * @param floatingCloseButtonSizeDp size by DP unit
         * @return WebViewPopupConfiguration.Builder
         */
        fun setFloatingCloseButtonSizeDp(floatingCloseButtonSizeDp: Int): Builder {
            this.floatingCloseButtonSizeDp = floatingCloseButtonSizeDp
            return this
        }

        /**
         * Define offset from the edge of the popup by DP unit.
         *
         * @param floatingCloseButtonOffsetDp offset by DP unit
         * @return WebViewPopupConfiguration.Builder
         */
        fun setFloatingCloseButtonOffsetDp(floatingCloseButtonOffsetDp: Int): Builder {
            this.floatingCloseButtonOffsetDp = floatingCloseButtonOffsetDp
            return this
        }
        
        /**
         * Define dimmed background color
         *
         * @param dimmedBackgroundColor Background color when popup opened
         * @return WebViewPopupConfiguration.Builder
         */
        fun setDimmedBackgroundColor(@ColorInt dimmedBackgroundColor: Int): Builder {
            this.dimmedBackgroundColor = dimmedBackgroundColor
            return this
        }

        /**
         * Set size of webview according to window size by ratio.
         *
         * Default is 1F.
         *
         * @param widthRatio 0.0 ~ 1.0 (100%)
         * @return WebViewPopupConfiguration.Builder
         */
        fun setWidthRatio(widthRatio: Float): Builder {
            // The ratio and the DP width are stored independently, and this class does not decide
            // which one takes effect.
            this.widthRatio = widthRatio
            return this
        }

        /**
         * Set size of webview according to window size by ratio.
         *
         * Default is 1F.
         *
         * @param heightRatio 0.0 ~ 1.0 (100%)
         * @return WebViewPopupConfiguration.Builder
         */
        fun setHeightRatio(heightRatio: Float): Builder {
            this.heightRatio = heightRatio
            return this
        }

        /**
         * Set size of webview by DP.
         *
         * Default is [ViewGroup.LayoutParams.MATCH_PARENT].
         *
         * @param widthDp webview size
         * @return WebViewPopupConfiguration.Builder
         */
        fun setWidthDp(widthDp: Int): Builder {
            this.widthDp = widthDp
            return this
        }

        /**
         * Set size of webview by DP.
         *
         * Default is [ViewGroup.LayoutParams.MATCH_PARENT].
         *
         * @param heightDp webview size.
         * @return WebViewPopupConfiguration.Builder
         */
        fun setHeightDp(heightDp: Int): Builder {
            this.heightDp = heightDp
            return this
        }

        /**
         * Set customizable listener for web events.
         *
         * @param webViewListener listener that implements WebViewListener
         * @return WebViewPopupConfiguration.Builder
         */
        fun setWebViewListener(webViewListener: GamebasePopupWebView.WebViewListener?): Builder {
            // Null is accepted and is also the default.
            this.webViewListener = webViewListener
            return this
        }

        /**
         * If this sets [true], automatically close when page loading has error.
         *
         * Default is [false].
         *
         * @param closeOnHttpError whether close on http error or not
         * @return WebViewPopupConfiguration.Builder
         */
        fun setCloseOnHttpError(closeOnHttpError: Boolean): Builder {
            this.closeOnHttpError = closeOnHttpError
            return this
        }

        /**
         * If this sets [true], automatically close when user touched outside of popup.
         *
         * Default is [false].
         *
         * @param closeOnTouchOutside whether close on touch outside or not
         * @return WebViewPopupConfiguration.Builder
         */
        fun setCloseOnTouchOutside(closeOnTouchOutside: Boolean): Builder {
            this.closeOnTouchOutside = closeOnTouchOutside
            return this
        }

        /**
         * If this sets [true], automatically show progress bar when loading page.
         *
         * Default is [true].
         *
         * @param showProgressOnLoading whether show progress bar or not
         * @return WebViewPopupConfiguration.Builder
         */
        fun setShowProgressOnLoading(showProgressOnLoading: Boolean): Builder {
            this.showProgressOnLoading = showProgressOnLoading
            return this
        }

        /**
         * Set the job that handles the custom timeout event.
         *
         * @param customTimeoutJob implemented timeout event job. see coroutine
         * @return WebViewPopupConfiguration.Builder
         */
        fun setCustomTimeoutJob(customTimeoutJob: Job?): Builder {
            this.customTimeoutJob = customTimeoutJob
            return this
        }

        /**
         * Set the rule used to calculate the popup window size.
         *
         * Default is 0.
         *
         * @param calcRule
         * @return WebViewPopupConfiguration.Builder
         */
        fun setCalcRule(calcRule: Int): Builder {
            // calcRule is passed through unchanged, and no value is checked here.
            this.calcRule = calcRule
            return this
        }

        /**
         * Generate a Configuration instance.
         *
         * @return WebViewPopupConfiguration
         */
        fun build(): WebViewPopupConfiguration {
            // Arguments are positional and must follow the constructor order. Several neighbours
            // share a type (the two Float ratios, widthDp/heightDp, the Int close-button fields),
            // so a swap would still compile. Each call creates a new instance from the current
            // fields, so one builder can produce several configurations, and later setter calls
            // leave already-built instances unchanged.
            return WebViewPopupConfiguration(
                calcRule,
                widthRatio,
                heightRatio,
                widthDp,
                heightDp,
                webViewListener,
                dimmedBackgroundColor,
                floatingCloseButtonEnabled,
                floatingCloseButtonImageResource,
                floatingCloseButtonPosition,
                floatingCloseButtonSizeDp,
                floatingCloseButtonOffsetDp,
                closeOnHttpError,
                closeOnTouchOutside,
                showProgressOnLoading,
                customTimeoutJob
            )
        }
    }

    /**
     * The Builder constructor is internal, so outside this module newBuilder is the only way to
     * get a builder.
     */
    companion object {
        @Keep
        @JvmStatic
        fun newBuilder(): Builder {
            return Builder()
        }
    }
}
