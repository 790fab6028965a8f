package webviewpopup

import android.app.Activity
import android.graphics.Color
import com.pridalio.android.gamebase.GamebaseWebViewConfiguration
import com.pridalio.android.gamebase.WebViewStaticWrapper
import com.pridalio.android.gamebase.base.GamebaseException
import com.pridalio.android.gamebase.base.log.Logger
import com.pridalio.android.gamebase.webview.GamebasePopupWebView
import com.pridalio.android.gamebase.webview.WebViewPopupConfiguration
import imagenotice.ImageNoticeManager
import kotlinx.coroutines.Job

/**
 * How the image notice views show a page (a popup web view of the size they computed, with their
 * listener and load timeout, over the notice's own background) and what a click does.
 */
object WebViewPopupManager {
    fun popupConfiguration(widthDp: Int, heightDp: Int, listener: GamebasePopupWebView.WebViewListener, timeoutJob: Job): WebViewPopupConfiguration =
        WebViewPopupConfiguration.newBuilder()
            .setCalcRule(1)
            .setWidthDp(widthDp)
            .setHeightDp(heightDp)
            .setWebViewListener(listener)
            .setCustomTimeoutJob(timeoutJob)
            .setDimmedBackgroundColor(Color.TRANSPARENT)
            .build()

    /** A popup without navigation bar: the page has its own footer. */
    fun defaultConfiguration(): GamebaseWebViewConfiguration = GamebaseWebViewConfiguration.newBuilder()
        .setStyle(GamebaseWebViewConfiguration.STYLE_POPUP)
        .setNavigationBarVisible(false)
        .build()

    fun openUrl(activity: Activity, url: String, tag: String) {
        Logger.d(tag, "openUrl($url)")
        WebViewStaticWrapper.openWebBrowser(activity, url)
    }

    /**
     * Hands [scheme] to the event callback of notice [noticeId]; with [autoClose] the notice then
     * closes through [close], with an error of code 0 (a success).
     */
    fun handleCustomScheme(noticeId: Long, scheme: String, autoClose: Boolean, close: (GamebaseException) -> Unit) {
        ImageNoticeManager.eventCallback(noticeId)?.onCallback(scheme, null)
        if (autoClose) close(GamebaseException(WebViewPopupManager::class.java.name, 0, "Closed by the custom scheme $scheme."))
    }
}
