/*
 * Handles the gamebase/openbrowser URL by reading its link query parameter, URL-decoding it and
 * passing it to WebViewStaticWrapper.openWebBrowser. It returns false when the activity, view or
 * URL is missing, or when there is no query or no link pair. It holds no state, so parceling is
 * empty.
 */
package com.pridalio.android.gamebase.protocol

import android.app.Activity
import android.os.Parcel
import android.os.Parcelable
import android.webkit.WebView
import com.pridalio.android.gamebase.WebViewStaticWrapper
import com.pridalio.android.gamebase.scheme.SchemeHandler
import java.net.URI
import java.net.URLDecoder

class OpenBrowserProtocol : SchemeHandler, Parcelable {

    override fun shouldHandleCustomScheme(activity: Activity?, view: WebView?, url: String?): Boolean {
        if (activity == null || view == null || url.isNullOrEmpty()) return false

        // Opens the decoded value of the "link" query parameter in the browser
        val result = URI(url).rawQuery?.split("&")
                ?.filter { it.contains("=") }
                ?.map {
                    // Only the first two pieces are kept, so link=a=b yields a; a pair such as
                    // link= gives an empty value.
                    val queries = it.split("=")
                    Pair(queries[0], queries[1])
                }
                ?.firstOrNull { it.first == "link" }
                ?.second
                ?.let {
                    WebViewStaticWrapper.openWebBrowser(activity, decodeUrl(it))
                }

        // result stays null only when no link value was found, so any link, even an empty one,
        // makes this true.
        return result != null
    }

    override fun describeContents() = 0

    override fun writeToParcel(dest: Parcel, flags: Int) = Unit

    companion object {

        const val host = "gamebase"
        const val path = "openbrowser"

        @JvmField
        val CREATOR = OpenBrowserProtocolCreator()

        private fun decodeUrl(url: String): String {
            // Turns %20 and + into spaces, e.g. a%20b+c becomes a b c; a malformed % escape throws
            // IllegalArgumentException to the caller.
            return URLDecoder.decode(url, "utf-8")
        }
    }

    class OpenBrowserProtocolCreator : Parcelable.Creator<OpenBrowserProtocol> {

        override fun createFromParcel(parcel: Parcel): OpenBrowserProtocol = OpenBrowserProtocol()
        override fun newArray(size: Int): Array<OpenBrowserProtocol?> = arrayOfNulls(size)
    }
}
