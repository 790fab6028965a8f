/*
 * Carries a web view's settings as intent extras: each setter puts one extra under a private key,
 * and the matching getter reads it back, falling to a fixed or caller-given default when it is
 * absent. One instance is built aimed at an activity class and started; the receiver wraps its
 * intent through the copying constructor, so the values set before the start are the ones it
 * reads.
 */
package com.pridalio.android.gamebase.webviewconfig

import android.content.Context
import android.content.Intent
import android.graphics.Color
import com.pridalio.android.gamebase.R
import com.pridalio.android.gamebase.base.web.WebProtocolHandler
import com.pridalio.android.gamebase.webview.BackPressAction

/**
 * What a web view shows and how, carried as the intent that starts WebViewActivity and read the
 * same way by a popup: the page, its title, the scheme handler and the look of the navigation
 * bar. Each value that was not set reads as its default.
 */
class GamebaseWebViewConfiguration : Intent {
    /**
     * An explicit intent for activityClass; WebViewController passes WebViewActivity here and
     * starts it.
     */
    constructor(context: Context, activityClass: Class<*>) : super(context, activityClass)

    /** Reads the carrier an activity was started with. */
    constructor(intent: Intent) : super(intent)

    val url: String? get() = getStringExtra(URL)
    val title: String? get() = getStringExtra(TITLE)
    val schemeHandler: WebProtocolHandler? get() = getParcelableExtra(HANDLER)
    /**
     * White when no color was set, as when WebViewController builds a page without a
     * configuration.
     */
    val backgroundColor: Int get() = getIntExtra(BACKGROUND_COLOR, Color.WHITE)

    /**
     * A null url or title is stored as a null extra, and the getters above then give null.
     */
    fun setUrl(url: String?) { putExtra(URL, url) }
    fun setTitle(title: String?) { putExtra(TITLE, title) }
    fun setHandler(handler: WebProtocolHandler?) { putExtra(HANDLER, handler) }
    fun setDebugMode(debugMode: Boolean) { putExtra(DEBUG_MODE, debugMode) }
    fun setBackgroundColor(color: Int) { putExtra(BACKGROUND_COLOR, color) }
    fun setNavigationBarVisible(visible: Boolean) { putExtra(NAVIGATION_BAR_VISIBLE, visible) }
    fun setFixedTextZoom(fixed: Boolean) { putExtra(FIXED_TEXT_ZOOM, fixed) }
    fun setCloseOnScheme(close: Boolean) { putExtra(CLOSE_ON_SCHEME, close) }
    /**
     * Stored as the constant's name; getBackPressAction turns it back with valueOf.
     */
    fun setBackPressAction(action: BackPressAction) { putExtra(BACK_PRESS_ACTION, action.name) }

    /**
     * Getters that take a parameter give the caller's default when the extra is missing.
     */
    fun getNavigationBarColor(defaultColor: Int) = getIntExtra(NAVIGATION_BAR_COLOR, defaultColor)
    fun getNavigationBarHeight(defaultHeightDp: Int) = getIntExtra(NAVIGATION_BAR_HEIGHT, defaultHeightDp)
    /**
     * Unset, the navigation bar shows and a custom scheme closes the page, while full screen,
     * fixed zoom and debugging stay off.
     */
    fun isNavigationBarVisible() = getBooleanExtra(NAVIGATION_BAR_VISIBLE, true)
    fun isCloseOnScheme() = getBooleanExtra(CLOSE_ON_SCHEME, true)
    fun isBackButtonVisible(defaultVisible: Boolean) = getBooleanExtra(BACK_BUTTON_VISIBLE, defaultVisible)
    fun getBackButtonImageResource() = getIntExtra(BACK_BUTTON_IMAGE, DEFAULT_BACK_BUTTON_IMAGE)
    fun getCloseButtonImageResource() = getIntExtra(CLOSE_BUTTON_IMAGE, DEFAULT_CLOSE_BUTTON_IMAGE)
    fun isFullScreen() = getBooleanExtra(FULL_SCREEN, false)
    fun isFixedTextZoom() = getBooleanExtra(FIXED_TEXT_ZOOM, false)
    fun isWebContentsDebuggingEnabled() = getBooleanExtra(DEBUG_MODE, false)
    fun getLoadUrlType(): String = getStringExtra(LOAD_URL_TYPE) ?: "DEFAULT"
    fun getHtmlData(): String = getStringExtra(HTML_DATA) ?: ""
    /**
     * Unset gives GO_BACK_OR_CLOSE; a stored name that is not one of BackPressAction's constants
     * makes valueOf throw IllegalArgumentException.
     */
    fun getBackPressAction() = getStringExtra(BACK_PRESS_ACTION)?.let { BackPressAction.valueOf(it) } ?: BackPressAction.GO_BACK_OR_CLOSE

    companion object {
        val DEFAULT_BACK_BUTTON_IMAGE = R.drawable.gamebase_webview_back_button
        val DEFAULT_CLOSE_BUTTON_IMAGE = R.drawable.gamebase_webview_close_button

        /**
         * Extra names shared by each setter and its getter; a key changed on one side only would
         * leave the getter reading its default.
         */
        private const val URL = "gamebase.webview.url"
        private const val TITLE = "gamebase.webview.title"
        private const val HANDLER = "gamebase.webview.handler"
        private const val DEBUG_MODE = "gamebase.webview.debugMode"
        private const val BACKGROUND_COLOR = "gamebase.webview.backgroundColor"
        private const val NAVIGATION_BAR_COLOR = "gamebase.webview.navigationBarColor"
        private const val NAVIGATION_BAR_HEIGHT = "gamebase.webview.navigationBarHeight"
        private const val NAVIGATION_BAR_VISIBLE = "gamebase.webview.navigationBarVisible"
        private const val CLOSE_ON_SCHEME = "gamebase.webview.closeOnScheme"
        private const val BACK_BUTTON_VISIBLE = "gamebase.webview.backButtonVisible"
        private const val BACK_BUTTON_IMAGE = "gamebase.webview.backButtonImage"
        private const val CLOSE_BUTTON_IMAGE = "gamebase.webview.closeButtonImage"
        private const val FULL_SCREEN = "gamebase.webview.fullScreen"
        private const val FIXED_TEXT_ZOOM = "gamebase.webview.fixedTextZoom"
        private const val LOAD_URL_TYPE = "gamebase.webview.loadUrlType"
        private const val HTML_DATA = "gamebase.webview.htmlData"
        private const val BACK_PRESS_ACTION = "gamebase.webview.backPressAction"
    }
}
