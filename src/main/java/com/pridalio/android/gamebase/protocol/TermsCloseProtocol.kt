/*
 * Returns true for the gamebase/termsclose URL whenever an activity, view and non-empty URL are
 * all present, and false otherwise. It takes no action and reads nothing from the URL. It holds no
 * state, so parceling writes nothing and the creator returns a new instance.
 */
package com.pridalio.android.gamebase.protocol

import android.app.Activity
import android.os.Parcel
import android.os.Parcelable
import android.webkit.WebView
import com.pridalio.android.gamebase.scheme.SchemeHandler

class TermsCloseProtocol : SchemeHandler, Parcelable {

    override fun shouldHandleCustomScheme(activity: Activity?, view: WebView?, url: String?): Boolean {
        if (activity == null || view == null || url.isNullOrEmpty()) return false

        // The query and path are not read, so any URL that reaches this handler counts as handled.
        return true
    }

    override fun describeContents() = 0

    override fun writeToParcel(dest: Parcel, flags: Int) = Unit

    companion object {

        const val host = "gamebase"
        const val path = "termsclose"

        @JvmField
        val CREATOR = TermsCloseProtocolCreator()
    }

    class TermsCloseProtocolCreator : Parcelable.Creator<TermsCloseProtocol> {

        /**
         * Nothing was written, so a new instance is equivalent.
         */
        override fun createFromParcel(parcel: Parcel): TermsCloseProtocol = TermsCloseProtocol()
        override fun newArray(size: Int): Array<TermsCloseProtocol?> = arrayOfNulls(size)
    }
}
