package com.pridalio.android.gamebase.webview

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.webkit.WebView
import com.pridalio.android.gamebase.Gamebase
import com.pridalio.android.gamebase.GamebaseCallback
import com.pridalio.android.gamebase.GamebaseCoreProvider
import com.pridalio.android.gamebase.GamebaseDataCallback
import com.pridalio.android.gamebase.GamebaseWebViewConfiguration
import com.pridalio.android.gamebase.base.GamebaseError
import com.pridalio.android.gamebase.base.log.Logger
import com.pridalio.android.gamebase.base.web.WebProtocolHandler
import com.pridalio.android.gamebase.protocol.DoNotLoadUrlProtocol
import com.pridalio.android.gamebase.protocol.OnestoreProtocol
import com.pridalio.android.gamebase.protocol.OpenBrowserProtocol
import com.pridalio.android.gamebase.protocol.ShowWebViewProtocol
import com.pridalio.android.gamebase.protocol.TermsCloseProtocol
import com.pridalio.android.gamebase.reportEvent
import java.util.concurrent.CopyOnWriteArrayList
import com.pridalio.android.gamebase.webviewconfig.GamebaseWebViewConfiguration as WebViewPage

private const val TAG = "WebViewController"
private const val DOMAIN = "com.pridalio.android.gamebase.webview.WebViewController"

/**
 * Shows the web views WebViewStaticWrapper asks for: a popup over the game's activity (for the
 * popup style or a popup configuration) or the full-screen WebViewActivity. Both read the page it
 * builds, which carries the library's URL protocols. The start creates it.
 */
class WebViewController {
    /** What the full-screen activity being started calls back. */
    internal class Opened(
        val callback: GamebaseCallback?,
        val schemeList: List<String>,
        val dataCallback: GamebaseDataCallback<String>?,
        val opener: Activity
    )

    // Each popup shown (a page's popup over another one), the one shown last at the end.
    private val popups = CopyOnWriteArrayList<GamebasePopupWebView>()
    private var fullScreen: WebViewActivity? = null
    private var opening: Opened? = null
    private var currentUrl: String? = null

    fun showWebView(
        activity: Activity,
        url: String,
        configuration: GamebaseWebViewConfiguration?,
        popupConfiguration: WebViewPopupConfiguration?,
        backPressAction: BackPressAction,
        callback: GamebaseCallback?,
        schemeList: List<String>?,
        dataCallback: GamebaseDataCallback<String>?
    ) {
        val report = GamebaseCoreProvider.getInstance().internalReport
        if (popups.isNotEmpty() || fullScreen != null) report?.reportOpenedNewBrowserBeforeClose(currentUrl, url, configuration)
        currentUrl = url
        val page = WebViewPage(activity, WebViewActivity::class.java).apply {
            setUrl(url)
            setTitle(configuration?.title)
            setHandler(newProtocolHandler())
            setBackPressAction(backPressAction)
            setDebugMode(Gamebase.isDebugMode())
            configuration?.let {
                setBackgroundColor(it.backgroundColor)
                setNavigationBarVisible(it.isNavigationBarVisible)
                setFixedTextZoom(it.isFixedFontSize)
                setCloseOnScheme(it.isAutoCloseByCustomScheme)
            }
        }
        if (popupConfiguration != null || configuration?.style == GamebaseWebViewConfiguration.STYLE_POPUP) {
            val shownConfiguration = popupConfiguration ?: WebViewPopupConfiguration.newBuilder().build()
            popups.add(GamebasePopupWebView(activity, page, shownConfiguration, callback, schemeList.orEmpty(), dataCallback))
        } else {
            opening = Opened(callback, schemeList.orEmpty(), dataCallback, activity)
            activity.startActivity(page)
        }
        report?.reportWebViewOpenEvent(url, configuration, null)
    }

    /** Closes the full-screen page that asks, else the web view shown last: the popup shown last, else the full-screen page. */
    fun closeWebView(activity: Activity) {
        if (activity is WebViewActivity) {
            if (fullScreen === activity) fullScreen = null
            return activity.finish()
        }
        val shown = popups.lastOrNull()
        if (shown != null) {
            popups.remove(shown)
            shown.dismiss(null, true)
        } else {
            fullScreen?.also { fullScreen = null }?.finish()
        }
    }

    /** Opens the page in the device's browser; an empty URL is refused and reported. */
    fun openWebBrowser(activity: Activity, url: String) {
        if (url.isEmpty()) return refuseBrowser(url, IllegalArgumentException("url is empty"))
        try {
            activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
        } catch (e: ActivityNotFoundException) {
            refuseBrowser(url, e)
        }
    }

    private fun refuseBrowser(url: String, cause: Exception) {
        Logger.w(TAG, "openWebBrowser($url) : ${cause.message}")
        reportEvent("WebViewController.openWebBrowser", cause.message, GamebaseError.newErrorWithAppendMessage(DOMAIN, 7001, cause.message, cause))
    }

    /** Loads [url] in the web view, or loads its page again when there is none. */
    fun updateWebView(webView: WebView?, url: String?) {
        if (url.isNullOrEmpty()) webView?.reload() else webView?.loadUrl(url)
    }

    /** The game's activity hands on its results, which the file chooser of the popup shown last waits for. */
    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        popups.lastOrNull()?.onActivityResult(requestCode, resultCode, data)
    }

    internal fun onActivityCreated(activity: WebViewActivity): Opened? {
        fullScreen = activity
        return opening.also { opening = null }
    }

    internal fun onActivityDestroyed(activity: WebViewActivity) {
        if (fullScreen === activity) fullScreen = null
    }

    // The protocols every page knows; any other "gamebase://" URL is not loaded.
    private fun newProtocolHandler() = WebProtocolHandler().apply {
        setProtocol(TermsCloseProtocol.host, TermsCloseProtocol.path, TermsCloseProtocol())
        setProtocol(OpenBrowserProtocol.host, OpenBrowserProtocol.path, OpenBrowserProtocol())
        setProtocol(ShowWebViewProtocol.host, ShowWebViewProtocol.path, ShowWebViewProtocol())
        setProtocol(OnestoreProtocol.host, OnestoreProtocol.path, OnestoreProtocol())
        setProtocol("gamebase", DoNotLoadUrlProtocol.path, DoNotLoadUrlProtocol())
    }
}
