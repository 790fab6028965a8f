/*
 * Hosts a login page in a WebView under a plain text title and returns the outcome to the activity
 * that started it for a result. All input comes from the starting intent's extras. The layout is
 * built in code, with no layout resource. The inner client watches navigation and load errors, and
 * either one ends the activity with a result intent.
 */
package com.pridalio.android.gamebase.auth.activity

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.LinearLayout
import android.widget.TextView
import com.pridalio.android.gamebase.R
import com.pridalio.android.gamebase.base.GamebaseException

/**
 * The web-view login: shows the login page ("url") under a title bar ("title", "titleBgColor",
 * "titleTextColor"). When the page goes to the service callback URL ("serviceCallbackUrl") it
 * finishes with RESULT_OK and what that URL carries ("authSession", "accessToken", "authCode");
 * when the page fails to load, with RESULT_FIRST_USER, the error ("errorJsonString") and the
 * login URL ("loginUrl"). Back cancels.
 */
class MemberWebViewLoginActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val title = TextView(this).apply {
            text = intent.getStringExtra("title")
            // color returns null both for an absent extra and for an unparsable one, so either
            // case leaves the TextView's default colour.
            color("titleBgColor")?.let { setBackgroundColor(it) }
            color("titleTextColor")?.let { setTextColor(it) }
        }
        val webView = WebView(this).apply {
            id = R.id.webview
            @Suppress("SetJavaScriptEnabled")
            settings.javaScriptEnabled = true
            // Without this client, neither a navigation nor a load error would set a result or
            // finish the activity.
            webViewClient = LoginClient()
        }
        setContentView(LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            addView(title)
            // A height of 0 with weight 1 gives the web view all the vertical space left under the
            // title.
            addView(webView, LinearLayout.LayoutParams(MATCH_PARENT, 0, 1f))
        })
        // A missing url extra makes the web view load an empty string.
        webView.loadUrl(intent.getStringExtra("url").orEmpty())
    }

    /**
     * parseColor accepts forms such as "#FF0000" and throws IllegalArgumentException for unknown
     * text such as "#12", which becomes null here.
     */
    private fun color(extra: String): Int? = try {
        intent.getStringExtra(extra)?.let { Color.parseColor(it) }
    } catch (e: IllegalArgumentException) {
        null
    }

    private inner class LoginClient : WebViewClient() {
        @Deprecated("Deprecated in Java")
        override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
            val callbackUrl = intent.getStringExtra("serviceCallbackUrl")
            // Returning false lets the web view load the URL itself. The match is by prefix, so
            // the callback URL followed by "?authCode=x" matches.
            if (url == null || callbackUrl == null || !url.startsWith(callbackUrl)) return false
            val uri = Uri.parse(url)
            val result = Intent()
            // Only parameters present in the query are copied, so absent keys are missing from the
            // result rather than set to null.
            listOf("authSession", "accessToken", "authCode").forEach { key ->
                uri.getQueryParameter(key)?.let { result.putExtra(key, it) }
            }
            setResult(RESULT_OK, result)
            finish()
            // Returning true keeps the web view from loading the callback URL.
            return true
        }

        @Deprecated("Deprecated in Java")
        override fun onReceivedError(view: WebView?, errorCode: Int, description: String?, failingUrl: String?) {
            // The exception's code is the WebViewClient ERROR_ constant, a negative number, not
            // one of the library's own codes.
            val error = GamebaseException(MemberWebViewLoginActivity::class.java.name, errorCode, description)
            setResult(RESULT_FIRST_USER, Intent().putExtra("errorJsonString", error.toJsonString())
                .putExtra("loginUrl", intent.getStringExtra("url")))
            finish()
        }
    }
}
