package com.pridalio.android.gamebase.webview

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import com.pridalio.android.gamebase.GamebaseCallback
import com.pridalio.android.gamebase.GamebaseCoreProvider
import com.pridalio.android.gamebase.base.GamebaseException
import com.pridalio.android.gamebase.webviewconfig.GamebaseWebViewConfiguration

/**
 * The full-screen web view: shows the page its intent carries over the whole activity, hands the
 * results of what its file input starts to the page's file uploader, and finishes with RESULT_OK
 * (RESULT_CANCELED after an error) when the page is closed.
 */
class WebViewActivity : Activity() {
    /** The file uploader is done with the page's file input. */
    fun interface UploadListener {
        fun onFinished()
    }

    /** The file uploader lacks [permission] (or the device feature of that name). */
    fun interface PermissionErrorListener {
        fun onPermissionError(permission: String)
    }

    private var page: GamebasePopupWebView? = null
    private var callback: GamebaseCallback? = null
    private var opener: Activity? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val opened = GamebaseCoreProvider.getInstance().getWebViewController()?.onActivityCreated(this)
        callback = opened?.callback
        opener = opened?.opener
        setResult(RESULT_OK)
        val fullSize = WebViewPopupConfiguration.newBuilder().setDimmedBackgroundColor(Color.TRANSPARENT).build()
        page = GamebasePopupWebView(this, GamebaseWebViewConfiguration(intent), fullSize, { close(it) },
            opened?.schemeList.orEmpty(), opened?.dataCallback)
    }

    private fun close(error: GamebaseException?) {
        page = null
        if (error != null) setResult(RESULT_CANCELED)
        finish()
        callback?.onCallback(error)
        callback = null
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        page?.onActivityResult(requestCode, resultCode, data)
    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        page?.onBackPressed() ?: super.onBackPressed()
    }

    override fun onDestroy() {
        // Finished from outside (closeWebView): the page still closes and calls back.
        page?.dismiss(null, true)
        GamebaseCoreProvider.getInstance().getWebViewController()?.onActivityDestroyed(this)
        // A page closing itself made this the current activity: the game's activity is again.
        GamebaseCoreProvider.getInstance().apply { if (activity === this@WebViewActivity) activity = opener }
        super.onDestroy()
    }
}
