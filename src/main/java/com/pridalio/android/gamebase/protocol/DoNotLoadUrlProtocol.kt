/*
 * Logs a custom-scheme URL from a web view and returns true, marking it as handled without any
 * navigation or other action. It returns false when the activity, view or URL is missing. It holds
 * no state, so parceling writes nothing and the creator builds a fresh instance.
 */
package com.pridalio.android.gamebase.protocol

import android.app.Activity
import android.os.Parcel
import android.os.Parcelable
import android.webkit.WebView
import com.pridalio.android.gamebase.base.log.Logger
import com.pridalio.android.gamebase.scheme.SchemeHandler

class DoNotLoadUrlProtocol : SchemeHandler, Parcelable {

    override fun shouldHandleCustomScheme(activity: Activity?, view: WebView?, url: String?): Boolean {
        if (activity == null || view == null || url.isNullOrEmpty()) return false

        Logger.d(TAG, "Do not redirect url : $url")

        return true
    }

    override fun describeContents() = 0

    override fun writeToParcel(dest: Parcel, flags: Int) = Unit

    companion object {

        private const val TAG = "DoNotLoadUrlProtocol"

        const val host = ""
        const val path = ""

        @JvmField
        val CREATOR = DoNotLoadUrlProtocolCreator()
    }

    class DoNotLoadUrlProtocolCreator : Parcelable.Creator<DoNotLoadUrlProtocol> {

        /**
         * Nothing was written to the parcel, so nothing is read back; a new instance behaves the
         * same as the one that was parceled.
         */
        override fun createFromParcel(parcel: Parcel): DoNotLoadUrlProtocol = DoNotLoadUrlProtocol()
        override fun newArray(size: Int): Array<DoNotLoadUrlProtocol?> = arrayOfNulls(size)
    }
}
