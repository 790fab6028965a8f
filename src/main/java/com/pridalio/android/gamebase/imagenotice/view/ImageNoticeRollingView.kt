package com.pridalio.android.gamebase.imagenotice.view

import android.app.Activity
import android.content.res.Configuration
import android.graphics.Bitmap
import android.view.View
import android.webkit.WebView

import app.util2.AppScope

import com.pridalio.android.gamebase.WebViewStaticWrapper
import com.pridalio.android.gamebase.base.GamebaseException
import com.pridalio.android.gamebase.base.log.Logger
import com.pridalio.android.gamebase.imagenotice.data.ImageNoticeInfo
import com.pridalio.android.gamebase.imagenotice.data.ImageNoticeType
import com.pridalio.android.gamebase.imagenotice.util.addNextPopupTime
import com.pridalio.android.gamebase.webview.BackPressAction
import com.pridalio.android.gamebase.webview.CustomUri
import com.pridalio.android.gamebase.webview.GamebasePopupWebView

import display.ScreenUtils

import imagenotice.ImageNoticeManager
import imagenotice.ImageNoticeViewUtil

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import noticecore.NextPopupTimeInfo

import okhttp3.HttpUrl.Companion.toHttpUrlOrNull

import webviewpopup.WebViewPopupManager

internal class ImageNoticeRollingView(
    private val activity: Activity,
    private val noticeId: Long,
    private val imageNoticeInfo: ImageNoticeInfo,
    private val onCloseImageNotice: () -> Unit
) : ImageNoticeView {

    override val noticeType = ImageNoticeType.ROLLING
    /**
     * Looked up once per instance by noticeId; it supplies both the custom-scheme auto-close flag
     * and the timeout length.
     */
    private val configuration = ImageNoticeManager.getConfiguration(noticeId)
    private val autoCloseByCustomScheme = configuration.isAutoCloseByCustomScheme
    private val footerHeight = imageNoticeInfo.footerHeight
    /**
     * Computed once at construction for the first popup; calculatePopupSize recomputes the size
     * afresh each time it is asked.
     */
    private val size = calculateSize(activity, footerHeight)

    private val width by lazy { size.first }

    private val height by lazy { size.second }

    private val popupConfiguration by lazy {
        // Lazy because webViewListener and webviewTimeoutJob are declared further down and would
        // still be null if read during construction; first access happens in show().
        WebViewPopupManager.popupConfiguration(width, height, webViewListener, webviewTimeoutJob)
    }
    private val webViewConfiguration = WebViewPopupManager.defaultConfiguration()
    private val url by lazy {
        // The orientation is read when url is first used, in show(), and stays fixed in this
        // value; onOrientationChanged builds a new URL from it by replacing the orientation
        // parameter.
        imageNoticeInfo.address + "&orientation=" +
            ImageNoticeViewUtil.orientationToString(activity.resources.configuration.orientation)
    }

    /**
     * Created at construction with configuration.timeoutMs; the callback receives the error and
     * hands it to the main-thread close path.
     */
    private val webviewTimeoutJob = createWebViewTimeoutJob(
        configuration.timeoutMs,
        "com.pridalio.android.gamebase.imagenotice.view.ImageNoticeRollingView"
    ) {
        closeImageNoticesWithMainDispatcher(it)
    }

    private val webViewListener = object : GamebasePopupWebView.WebViewListener {
        override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
        }

        override fun onPageFinished(view: WebView?, url: String?) {
        }

        override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
            Logger.d(TAG, "shouldOverrideUrlLoading($url)")
            if (url == null)
                return false

            val customUri = CustomUri(url)
            // The id is taken out of the parameters before the comparisons below, so a click link
            // such as action=click&id=42 can be compared against the bare click scheme while 42 is
            // kept for onClickScheme.
            val gamebaseImageNoticeId = customUri.params.remove("id")
            if (customUri == CustomUri("gamebase://dismiss")) {
                reset()
                return true
            }
            if (customUri == CustomUri("gamebase://imagenotice?action=nevershowtoday")) {
                return neverShowTodayAgain()
            }
            if (customUri == CustomUri("gamebase://imagenotice?action=click")) {
                return onClickScheme(gamebaseImageNoticeId?.toLongOrNull())
            }
            // Returning false leaves every other URL to the web view's normal loading.
            return false
        }

        override fun onOrientationChanged(view: WebView?, orientation: Int) {
            // An unparsable address leaves the URL as "null"
            val newUrl = url.toHttpUrlOrNull()?.newBuilder()?.setQueryParameter(
                "orientation",
                ImageNoticeViewUtil.orientationToString(orientation)
            )?.build()?.toUrl().toString()
            Logger.d(TAG, "onOrientationChanged : loadUrl($newUrl)")
            view?.loadUrl(newUrl)
        }

        // Recomputed on every call, so the size follows the current screen size and orientation
        // rather than the value cached in size.
        override fun calculatePopupSize(parentView: View?, popupView: View?): Pair<Int, Int> {
            val size = calculateSize(activity, footerHeight)
            val width = size.first
            val height = size.second
            Logger.d(TAG, "re-calculated size: ($width, $height)")
            return width to height
        }

        private fun onClickScheme(imageNoticeId: Long?): Boolean {
            Logger.d(TAG, "onClickScheme : $imageNoticeId")
            // When no page matches the id, including a missing or non-numeric id, the link is
            // still consumed and nothing happens.
            val rollingInfo = imageNoticeInfo.pageList.find {
                it.imageNoticeId == imageNoticeId
            } ?: return true
            val clickScheme = rollingInfo.clickScheme
            if (clickScheme.isNullOrEmpty()) {
                return true
            }

            // A clickType other than these two does nothing, but the link is still reported as
            // handled.
            when (rollingInfo.clickType) {
                "openUrl" -> {
                    WebViewPopupManager.openUrl(activity, clickScheme, TAG)
                }

                "custom" -> {
                    // The callback closes this notice's session with the error it is given.
                    WebViewPopupManager.handleCustomScheme(noticeId, clickScheme, autoCloseByCustomScheme) {
                        closeImageNotice(it)
                    }
                }
            }
            return true
        }

        private fun neverShowTodayAgain(): Boolean {
            // Requires rollingImageNoticeId to be non-null; it is stored with nextPopupTimeMillis
            // under the ROLLING type, and the web view is closed afterwards.
            addNextPopupTime(
                noticeType, NextPopupTimeInfo(
                    imageNoticeInfo.rollingImageNoticeId!!,
                    imageNoticeInfo.nextPopupTimeMillis
                )
            )
            reset()
            return true
        }
    }

    // Fits a 3:4 image plus footer into 80% x 90% of the screen, width capped at 450dp
    private fun calculateSize(activity: Activity, footerHeight: Int): Pair<Int, Int> {
        // Works in pixels and converts to dp only at the end. Example, portrait 1080x1920 px at 3
        // px per dp with a 40 dp footer: limits are 864 by 1728, the footer is 120 px and the cap
        // is 1350 px, so the width is 864 and the height is 864*4/3+120=1272, which fits.
        val screenSize = ScreenUtils.getScreenSize(activity)
        val footerHeightPx = ImageNoticeViewUtil.dpToPx(activity, footerHeight)
        val screenWidth = screenSize.x * 0.8f
        val screenHeight = screenSize.y * 0.9f

        val maxWidth = ImageNoticeViewUtil.dpToPx(activity, 450)

        val isPortrait = activity.resources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT
        val contentWidth: Float
        val contentHeight: Float

        if (isPortrait) {
            contentWidth = screenWidth.coerceAtMost(maxWidth)
            contentHeight = contentWidth * (4f / 3f) + footerHeightPx
        } else {
            // In landscape the 450 dp cap limits the height. Example, 1920x1080 px with the same
            // density and footer: the height is min(972,1350)=972 and the width is
            // (972-120)*4/3=1136, which is within the 1536 limit.
            contentHeight = screenHeight.coerceAtMost(maxWidth)
            contentWidth = (contentHeight - footerHeightPx) * (4f / 3f)
        }

        var width: Float
        var height: Float

        if (isPortrait) {
            // 0.75 is the inverse of 4/3, so the clamped branches keep the same image proportion
            // after shrinking to the screen limit.
            if (contentHeight > screenHeight) {
                height = screenHeight
                width = (screenHeight - footerHeightPx) * 0.75f
            } else {
                height = contentHeight
                width = contentWidth
            }
        } else {
            if (contentWidth > screenWidth) {
                width = screenWidth
                height = screenWidth * 0.75f + footerHeightPx
            } else {
                height = contentHeight
                width = contentWidth
            }
        }

        Logger.d(TAG, "screen size = (${screenSize.x}, ${screenSize.y})")
        Logger.d(TAG, "footerHeight = ($footerHeightPx)")
        Logger.d(TAG, "size = (${width.toInt()}, ${height.toInt()})")

        // The pair is returned in dp, while the log lines above print pixel values.
        return ScreenUtils.toDp(width, activity) to ScreenUtils.toDp(height, activity)
    }

    private fun closeImageNotice(e: GamebaseException) {
        // This acts on this notice (its noticeId), whichever notice was shown after it.
        val currentId = noticeId
        // If no view is registered for the id, nothing is closed on screen, but the session is
        // still closed with the error.
        val noticeView = ImageNoticeManager.findView(currentId)
        noticeView?.reset()
        ImageNoticeManager.closeSession(currentId, e)
    }

    private fun closeImageNoticesWithMainDispatcher(e: GamebaseException) {
        // The timeout callback runs off the main thread; closing is moved to Dispatchers.Main
        // because it closes the web view.
        AppScope.launchDefault {
            withContext(Dispatchers.Main) {
                closeImageNotice(e)
            }
        }
    }

    override fun show() {
        // Registered before the web view opens, so closeImageNotice can find this view through
        // findView(noticeId).
        ImageNoticeManager.registerView(noticeId, this)
        WebViewStaticWrapper.showWebView(
            activity,
            url,
            webViewConfiguration,
            popupConfiguration,
            BackPressAction.ALWAYS_CLOSE,
            { cancelTimeoutAndClose(it) },
            null,
            null
        )
    }

    /**
     * Cancelling first stops the timeout from closing a notice whose popup has already closed.
     */
    private fun cancelTimeoutAndClose(e: GamebaseException?) {
        webviewTimeoutJob.cancel()
        onCloseImageNotice()
    }

    override fun reset() {
        // Only closes the web view; it does not close the session itself.
        WebViewStaticWrapper.closeWebView(activity)
    }

    internal companion object {
        private const val TAG = "ImageNoticeRollingView"
    }
}
