/*
 * Handles the gamebase/showwebview URL by taking the URL-decoded link query parameter and showing
 * it through WebViewStaticWrapper.showWebView, using a configuration built from the stored style.
 * When that web view reports completion, its error, or null, is forwarded to the optional callback
 * together with the WebView that held the link. Only the style survives parceling: it is written
 * into a Bundle and read back by the creator. The callback is not written, so a restored instance
 * notifies no one. False is returned for missing inputs or when no link value is found.
 */
package com.pridalio.android.gamebase.protocol

import android.app.Activity
import android.os.Bundle
import android.os.Parcel
import android.os.Parcelable
import android.webkit.WebView
import com.pridalio.android.gamebase.GamebaseDataCallback
import com.pridalio.android.gamebase.GamebaseWebViewConfiguration
import com.pridalio.android.gamebase.WebViewStaticWrapper
import com.pridalio.android.gamebase.base.GamebaseException
import com.pridalio.android.gamebase.scheme.SchemeHandler
import java.net.URI
import java.net.URLDecoder

/**
 * style defaults to fullscreen and callback to none.
 */
class ShowWebViewProtocol(
        private val style: Int = GamebaseWebViewConfiguration.STYLE_FULLSCREEN,
        private val callback: GamebaseDataCallback<WebView>? = null
) : SchemeHandler, Parcelable {

    override fun shouldHandleCustomScheme(activity: Activity?, view: WebView?, url: String?): Boolean {
        if (activity == null || view == null || url.isNullOrEmpty()) return false

        // Shows the decoded value of the "link" query parameter in a web view
        val result = URI(url).rawQuery?.split("&")
                ?.filter { it.contains("=") }
                ?.map {
                    // The query is split exactly as in OpenBrowserProtocol; link=a=b yields a.
                    val queries = it.split("=")
                    Pair(queries[0], queries[1])
                }
                ?.firstOrNull { it.first == "link" }
                ?.second
                ?.let {
                    // The completion lambda passes view, the page that held the scheme link,
                    // rather than the newly shown web view.
                    WebViewStaticWrapper.showWebView(activity, decodeUrl(it)
                            , GamebaseWebViewConfiguration.newBuilder()
                            .apply {
                                // Only the fullscreen and popup constants are applied; any other
                                // value leaves the builder's own default style.
                                when (style) {
                                    GamebaseWebViewConfiguration.STYLE_FULLSCREEN -> setStyle(GamebaseWebViewConfiguration.STYLE_FULLSCREEN)
                                    GamebaseWebViewConfiguration.STYLE_POPUP -> setStyle(GamebaseWebViewConfiguration.STYLE_POPUP)
                                    else -> Unit
                                }
                            }
                            .build()
                            , { notifyCallback(view, it) }
                            , null
                            , null)
                }

        // result is null only when no link value was found.
        return result != null
    }

    override fun describeContents(): Int = 0

    /**
     * Only the style is stored, under webview_style, and createFromParcel reads it back under the
     * same key.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        Bundle().apply {
            putInt("webview_style", style)
        }.also { dest.writeBundle(it) }
    }

    /**
     * Yields null when no callback was given.
     */
    private fun notifyCallback(
            view: WebView,
            error: GamebaseException?
    ) = callback?.onCallback(view, error)

    companion object {

        const val host = "gamebase"
        const val path = "showwebview"

        @JvmField
        val CREATOR = ShowWebViewProtocolCreator()

        private fun decodeUrl(url: String) = URLDecoder.decode(url, "utf-8")
    }

    class ShowWebViewProtocolCreator : Parcelable.Creator<ShowWebViewProtocol> {

        override fun createFromParcel(parcel: Parcel): ShowWebViewProtocol {
            // A missing bundle falls back to the constructor defaults; a bundle without the key
            // gives style 0 from getInt.
            return parcel.readBundle(ShowWebViewProtocol::class.java.classLoader)?.let {
                ShowWebViewProtocol(
                        it.getInt("webview_style")
                )
            } ?: ShowWebViewProtocol()
        }
        override fun newArray(size: Int): Array<ShowWebViewProtocol?> = arrayOfNulls(size)
    }
}
