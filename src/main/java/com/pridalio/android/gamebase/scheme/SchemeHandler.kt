package com.pridalio.android.gamebase.scheme

import android.app.Activity
import android.webkit.WebView

/**
 * Handles a URL a web view is about to load; true when it did, so that the web view does not load
 * it.
 */
interface SchemeHandler {
    fun shouldHandleCustomScheme(activity: Activity?, view: WebView?, url: String?): Boolean
}
