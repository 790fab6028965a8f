/*
 * Routes a matching link's fallbackUrl either to the browser or into the same web view, chosen by
 * one flag that also survives parceling as an int. shouldHandleCustomScheme returns false, leaving
 * the URL to others, for a missing activity, view or url, a type other than loadurl, or an empty
 * fallbackUrl.
 */
package com.pridalio.android.gamebase.protocol

import android.app.Activity
import android.net.Uri
import android.os.Parcel
import android.os.Parcelable
import android.webkit.WebView
import com.pridalio.android.gamebase.WebViewStaticWrapper
import com.pridalio.android.gamebase.scheme.SchemeHandler

/**
 * Handles "gamebase://opencontact?type=loadurl&fallbackUrl=...": opens the customer service page
 * the link names, in the page's own web view or, with [openInBrowser], in the browser.
 */
class OpenContactProtocol(private val openInBrowser: Boolean) : SchemeHandler, Parcelable {

    override fun shouldHandleCustomScheme(activity: Activity?, view: WebView?, url: String?): Boolean {
        if (activity == null || view == null || url.isNullOrEmpty()) return false
        val uri = Uri.parse(url)
        // Compares against the enum constant's name. A missing type parameter gives null, which
        // never matches.
        if (uri.getQueryParameter("type") != OpenContactSchemeType.loadurl.name) return false
        // getQueryParameter returns the decoded value, so a percent-encoded URL in the link is
        // loaded as a plain URL.
        val contactUrl = uri.getQueryParameter("fallbackUrl")
        if (contactUrl.isNullOrEmpty()) return false
        if (openInBrowser) WebViewStaticWrapper.openWebBrowser(activity, contactUrl) else view.loadUrl(contactUrl)
        return true
    }

    override fun describeContents() = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        // Stored as 1 or 0; createFromParcel treats only 1 as true.
        dest.writeInt(if (openInBrowser) 1 else 0)
    }

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<OpenContactProtocol> {
            override fun createFromParcel(parcel: Parcel) = OpenContactProtocol(parcel.readInt() == 1)
            override fun newArray(size: Int) = arrayOfNulls<OpenContactProtocol>(size)
        }
    }
}
