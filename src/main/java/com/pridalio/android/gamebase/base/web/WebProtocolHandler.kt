package com.pridalio.android.gamebase.base.web

import android.app.Activity
import android.net.Uri
import android.os.Parcel
import android.os.Parcelable
import android.webkit.WebView
import com.pridalio.android.gamebase.scheme.SchemeHandler
import java.util.Locale

/**
 * Hands a URL to the handler set for its scheme and host ("gamebase://openbrowser?..." to the one
 * set for "gamebase" and "openbrowser"); a handler set with an empty host takes the other hosts of
 * its scheme. Carried in the web view's intent with the handlers that are Parcelable.
 */
class WebProtocolHandler() : SchemeHandler, Parcelable {
    private val handlers = LinkedHashMap<String, SchemeHandler>()

    fun setProtocol(scheme: String, host: String, handler: SchemeHandler) {
        handlers[key(scheme, host)] = handler
    }

    override fun shouldHandleCustomScheme(activity: Activity?, view: WebView?, url: String?): Boolean {
        val uri = Uri.parse(url ?: return false)
        val scheme = uri.scheme ?: return false
        val handler = handlers[key(scheme, uri.host ?: "")] ?: handlers[key(scheme, "")] ?: return false
        return handler.shouldHandleCustomScheme(activity, view, url)
    }

    private fun key(scheme: String, host: String) = "$scheme://$host".lowercase(Locale.ROOT)

    private constructor(parcel: Parcel) : this() {
        repeat(parcel.readInt()) {
            val key = parcel.readString()!!
            handlers[key] = parcel.readParcelable<Parcelable>(javaClass.classLoader) as SchemeHandler
        }
    }

    override fun describeContents() = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        val carried = handlers.filterValues { it is Parcelable }
        dest.writeInt(carried.size)
        carried.forEach { (key, handler) ->
            dest.writeString(key)
            dest.writeParcelable(handler as Parcelable, flags)
        }
    }

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<WebProtocolHandler> {
            override fun createFromParcel(parcel: Parcel) = WebProtocolHandler(parcel)
            override fun newArray(size: Int) = arrayOfNulls<WebProtocolHandler>(size)
        }
    }
}
