package testutil

import android.net.Uri
import android.webkit.WebResourceRequest
import android.webkit.WebView
import org.robolectric.Shadows.shadowOf

/** What a page asks its web view to load, as a WebView hands it to its client. */
fun pageRequest(url: String): WebResourceRequest = object : WebResourceRequest {
    override fun getUrl(): Uri = Uri.parse(url)
    override fun isForMainFrame() = true
    override fun isRedirect() = false
    override fun hasGesture() = true
    override fun getMethod() = "GET"
    override fun getRequestHeaders() = emptyMap<String, String>()
}

/** The page of this (Robolectric) web view asks to load [url]; true when the library's client took it. */
fun WebView.clientLoads(url: String): Boolean = shadowOf(this).webViewClient.shouldOverrideUrlLoading(this, pageRequest(url))
