/*
 * Exposes web view operations as JVM static functions. Each one checks its arguments, stores the
 * activity on the shared GamebaseCoreProvider instance, and hands off to the provider's web view
 * controller. The controller is looked up on every call with a safe call. When
 * getWebViewController() returns null, the request is dropped with no log or callback, after the
 * activity has already been stored. The showWebView overloads chain into the fullest one, filling
 * in a GO_BACK_OR_CLOSE back-press action and a null popup configuration. Only showWebView reports
 * bad arguments through a callback, while closeWebView and openWebBrowser just log a warning and
 * return.
 */
package com.pridalio.android.gamebase

import android.app.Activity
import android.content.Intent
import android.webkit.WebView

import com.pridalio.android.gamebase.base.GamebaseError
import com.pridalio.android.gamebase.base.log.Logger
import com.pridalio.android.gamebase.webview.BackPressAction
import com.pridalio.android.gamebase.webview.WebViewPopupConfiguration

// Static web view entry points; the work is done by the core's web view controller when one is present.
class WebViewStaticWrapper {
    companion object {

        @JvmStatic
        @GamebaseCoreProvider.Exposed
        fun closeWebView(activity: Activity?) {
            // Unlike the purchase and terms wrappers, a null activity ends the call here instead
            // of being forwarded. There is no callback, so the warning log is the only trace.
            if (activity == null) {
                Logger.w("GamebaseCoreWebViewStaticWrapper", "closeWebView() : activity should not be null!")
                return
            }
            GamebaseCoreProvider.getInstance().activity = activity
            GamebaseCoreProvider.getInstance().getWebViewController()?.closeWebView(activity)
        }

        @JvmStatic
        @GamebaseCoreProvider.Exposed
        fun openWebBrowser(activity: Activity?, url: String?) {
            // The url is checked before the activity, so when both are null only the url warning
            // is logged.
            if (url == null) {
                Logger.w("GamebaseCoreWebViewStaticWrapper", "openWebBrowser() : url should not be null!")
                return
            }
            if (activity == null) {
                Logger.w("GamebaseCoreWebViewStaticWrapper", "openWebBrowser() : activity should not be null!")
                return
            }
            GamebaseCoreProvider.getInstance().activity = activity
            GamebaseCoreProvider.getInstance().getWebViewController()?.openWebBrowser(activity, url)
        }

        @JvmStatic
        @GamebaseCoreProvider.Exposed
        fun showWebView(activity: Activity?, url: String?, configuration: GamebaseWebViewConfiguration? = null, webViewEventCallback: GamebaseCallback? = null, queryParams: List<String>? = null, schemeHandler: GamebaseDataCallback<String>? = null) {
            showWebView(activity, url, configuration, BackPressAction.GO_BACK_OR_CLOSE, webViewEventCallback, queryParams, schemeHandler)
        }

        @JvmStatic
        @GamebaseCoreProvider.Exposed
        fun showWebView(activity: Activity?, url: String?, configuration: GamebaseWebViewConfiguration? = null, backPressAction: BackPressAction = BackPressAction.GO_BACK_OR_CLOSE, webViewEventCallback: GamebaseCallback? = null, queryParams: List<String>? = null, schemeHandler: GamebaseDataCallback<String>? = null) {
            // The popup configuration is fixed to null here, so only the full overload below lets
            // a caller supply one.
            showWebView(activity, url, configuration, null, backPressAction, webViewEventCallback, queryParams, schemeHandler)
        }

        @JvmStatic
        @GamebaseCoreProvider.Exposed
        fun showWebView(activity: Activity?, url: String?, configuration: GamebaseWebViewConfiguration? = null, popupConfiguration: WebViewPopupConfiguration? = null, backPressAction: BackPressAction = BackPressAction.GO_BACK_OR_CLOSE, webViewEventCallback: GamebaseCallback? = null, queryParams: List<String>? = null, schemeHandler: GamebaseDataCallback<String>? = null) {
            if (url == null) {
                Logger.w("GamebaseCoreWebViewStaticWrapper", "showWebView() : url should not be null!")
                // A null url is reported with code 7001, and an IllegalArgumentException is
                // attached. The safe call means a null callback gets nothing beyond the log line.
                webViewEventCallback?.onCallback(GamebaseError.newErrorWithAppendMessage("com.pridalio.android.gamebase.GamebaseCoreWebViewStaticWrapper", 7001, "showWebView() : url should not be null!", IllegalArgumentException("url is null")))
                return
            }
            if (activity == null) {
                Logger.w("GamebaseCoreWebViewStaticWrapper", "showWebView() : activity should not be null!")
                // A null activity is reported with code 3, a different code from the null-url
                // case, so callers can tell the two apart.
                webViewEventCallback?.onCallback(GamebaseError.newErrorWithAppendMessage("com.pridalio.android.gamebase.GamebaseCoreWebViewStaticWrapper", 3, "showWebView() : activity should not be null!", IllegalArgumentException("activity is null")))
                return
            }
            GamebaseCoreProvider.getInstance().activity = activity
            // All arguments reach the controller unchanged. If the controller is null, nothing is
            // shown and webViewEventCallback is never called.
            GamebaseCoreProvider.getInstance().getWebViewController()?.showWebView(activity, url, configuration, popupConfiguration, backPressAction, webViewEventCallback, queryParams, schemeHandler)
        }

        @JvmStatic
        fun updateWebView(webView: WebView?, url: String?) {
            // Neither argument is checked and the provider's activity is not touched. Both values,
            // null or not, go straight to the controller when one exists.
            GamebaseCoreProvider.getInstance().getWebViewController()?.updateWebView(webView, url)
        }
    }
}
