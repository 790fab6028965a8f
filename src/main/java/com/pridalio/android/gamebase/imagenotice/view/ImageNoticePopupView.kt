package com.pridalio.android.gamebase.imagenotice.view

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Point
import android.util.DisplayMetrics
import android.view.View
import android.webkit.WebView
import app.util2.AppScope
import com.pridalio.android.gamebase.GamebaseWebViewConfiguration
import com.pridalio.android.gamebase.WebViewStaticWrapper
import com.pridalio.android.gamebase.base.GamebaseException
import com.pridalio.android.gamebase.base.log.Logger
import com.pridalio.android.gamebase.imagenotice.ImageNoticeConfiguration
import com.pridalio.android.gamebase.imagenotice.data.ImageNoticeInfo
import com.pridalio.android.gamebase.imagenotice.data.ImageNoticeType
import com.pridalio.android.gamebase.imagenotice.util.addNextPopupTime
import com.pridalio.android.gamebase.webview.BackPressAction
import com.pridalio.android.gamebase.webview.CustomUri
import com.pridalio.android.gamebase.webview.GamebasePopupWebView
import com.pridalio.android.gamebase.webview.WebViewPopupConfiguration
import imagenotice.ImageNoticeManager
import display.ScreenUtils
import imagenotice.ImageNoticeViewUtil
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.withContext
import noticecore.NextPopupTimeInfo
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import webviewpopup.WebViewPopupManager
import kotlin.math.roundToInt

class ImageNoticePopupView(
    private val activity: Activity,
    private val noticeId: Long,
    private val currentPageInfo: ImageNoticeInfo.PageInfo,
    private val footerHeight: Int,
    private val nextPopupTimeMillis: Long?,
    private val onCloseImageNotice: () -> Unit
) : ImageNoticeView {

    private val configuration: ImageNoticeConfiguration = ImageNoticeManager.getConfiguration(noticeId)
    private val autoCloseByCustomScheme = configuration.isAutoCloseByCustomScheme
    /**
     * Computed once at construction in dp, as (width, height); the listener recomputes on request,
     * so this only fixes the initial popup size.
     */
    private val imageSize =
        calculatePopupSize(activity, currentPageInfo.imageInfo.width, currentPageInfo.imageInfo.height, footerHeight)
    private val width by lazy { imageSize.first }
    private val height by lazy { imageSize.second }
    /**
     * Lazy because webViewListener and webviewTimeoutJob are declared below it; by the time show()
     * reads it, both are already initialized.
     */
    private val popupConfiguration: WebViewPopupConfiguration by lazy {
        WebViewPopupManager.popupConfiguration(
            width,
            height,
            webViewListener,
            webviewTimeoutJob
        )
    }
    private val webViewConfig: GamebaseWebViewConfiguration = WebViewPopupManager.defaultConfiguration()
    /**
     * Appends with '&', so currentPageInfo.path must already carry a query string.
     */
    private val url: String by lazy {
        // URL에 방향 값 추가
        currentPageInfo.path + "&orientation=" +
                ImageNoticeViewUtil.orientationToString(activity.resources.configuration.orientation)
    }
    /**
     * Created during construction, not in show(); it is cancelled only in cancelTimeoutAndClose,
     * and on expiry it is handed closeImageNoticesWithMainDispatcher.
     */
    private val webviewTimeoutJob: Job = createWebViewTimeoutJob(
        configuration.timeoutMs,
        CLASS_NAME,
        ::closeImageNoticesWithMainDispatcher
    )

    private val webViewListener: GamebasePopupWebView.WebViewListener =
        object : GamebasePopupWebView.WebViewListener {
            override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                // do nothing.
            }

            override fun onPageFinished(view: WebView?, url: String?) {
                // do nothing.
            }

            override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
                Logger.d(TAG, "shouldOverrideUrlLoading($url)")

                // The URL is compared as a CustomUri against fixed schemes; the first match wins,
                // and returning false leaves the web view to load the URL itself.
                return when {
                    url == null -> false
                    CustomUri(url) == CustomUri("gamebase://dismiss") -> {
                        reset()
                        true
                    }
                    // 다시보지 않기
                    CustomUri(url) == CustomUri("gamebase://imagenotice?action=nevershowtoday") -> {
                        Logger.d(TAG, "imageNoticeId (${currentPageInfo.imageNoticeId} : $nextPopupTimeMillis)")
                        // 다시보지 않기에 필요한 값들 체크 후 값이 있는경우에만 저장
                        if (currentPageInfo.imageNoticeId != -1L && nextPopupTimeMillis != null) {
                            addNextPopupTime(
                                noticeType,
                                NextPopupTimeInfo(currentPageInfo.imageNoticeId, nextPopupTimeMillis)
                            )
                        }
                        reset()
                        true
                    }
                    // Webview 내부 이미지 클릭
                    CustomUri(url) == CustomUri("gamebase://imagenotice?action=click") -> {
                        val clickScheme = currentPageInfo.clickScheme

                        // clickScheme 값이 비어있는 경우
                        if (clickScheme.isNullOrEmpty()) return true

                        // click type 확인
                        when (currentPageInfo.clickType) {
                            "openUrl" -> WebViewPopupManager.openUrl(activity, clickScheme, TAG)
                            "custom" -> {
                                WebViewPopupManager.handleCustomScheme(
                                    noticeId,
                                    clickScheme,
                                    autoCloseByCustomScheme,
                                    ::closeImageNotice
                                )
                            }
                        }
                        // 처리 후 항상 true
                        true
                    }
                    else -> false
                }
            }

            override fun onOrientationChanged(view: WebView?, orientation: Int) {
                // Rebuilds from the original url and replaces its orientation parameter, instead
                // of appending a second one.
                val webviewURL = url.toHttpUrlOrNull()?.newBuilder()
                webviewURL?.setQueryParameter("orientation", ImageNoticeViewUtil.orientationToString(orientation))
                val url = webviewURL?.build()?.toUrl().toString()
                Logger.d(
                    TAG,
                    "onOrientationChanged : loadUrl($url)"
                )
                view?.loadUrl(url)
            }

            override fun calculatePopupSize(parentLayout: View?, popupLayout: View?): Pair<Int, Int>? {
                // Null tells the caller that no size could be given; the layouts are otherwise
                // unused, because the size comes from the current display metrics.
                if (parentLayout == null || popupLayout == null) {
                    Logger.d(TAG, "parentLayout or popupLayout null")
                    return null
                }

                return this@ImageNoticePopupView.calculatePopupSize(
                    activity,
                    currentPageInfo.imageInfo.width,
                    currentPageInfo.imageInfo.height,
                    footerHeight
                ).apply {
                    Logger.d(TAG, "reCalculatePopupSizeDp() size: ($first, $second)")
                }
            }
        }

    /**
     * 이미지 크기에 따른 팝업의 크기 계산하기
     *
     * @param context 계산에 필요한 Display 정보를 얻기 위한 activity
     * @param imageWidth 이미지 가로 크기
     * @param imageHeight 이미지 세로 크기
     * @param footerHeight 푸터 세로 크기
     * @return (가로, 세로) 순서로 dp 단위 팝업 크기를 반환함
     */
    private fun calculatePopupSize(context: Activity, imageWidth: Int, imageHeight: Int, footerHeight: Int): Pair<Int, Int> {
        // 가로 크기는 최소 200dp
        val minWidth = ImageNoticeViewUtil.dpToPx(context, 200)

        // Converts the dp footer height to pixels so it can be subtracted from and added to the
        // pixel sizes below.
        val footerPx = ImageNoticeViewUtil.dpToPx(context, footerHeight).roundToInt()
        var width = imageWidth.toFloat()
        var height = imageHeight.toFloat()
        Logger.d(TAG, "imageInfo = ($width, $height).")
        Logger.d(TAG, "imageFooterHeight = ($footerHeight).")

        // 0이하의 정보가 있는 경우 로그 출력 후 4:3 비율로 변경
        if (imageWidth < 1 || imageHeight < 1) {
            Logger.w(TAG, "imageInfo = ($width, $height).\nResize image to 4:3.")
            width = 4f
            height = 3f
        }

        val displayMetrics = DisplayMetrics()
        context.windowManager.defaultDisplay.getMetrics(displayMetrics)
        val screenSize = Point(displayMetrics.widthPixels, displayMetrics.heightPixels)

        // The image area may use 80% of the screen width and 90% of its height minus the footer.
        val maxWidth = screenSize.x * 0.8f
        val maxHeight = screenSize.y * 0.9f - footerPx

        var windowWidth: Float
        var windowHeight: Float
        // Compares aspect ratios by cross-multiplying: if the image is relatively wider than the
        // box, width is the limit. Example at 1000x2000 px with a 100 px footer: the box is
        // 800x1700; a 400x300 image gives 800x600, then 800x700 with the footer.
        if (maxWidth * height <= maxHeight * width) {
            Logger.d(TAG, "landscape img")
            windowWidth = maxWidth
            windowHeight = maxWidth * height / width
        } else {
            Logger.d(TAG, "portrait img")
            windowHeight = maxHeight
            windowWidth = maxHeight * width / height
            // The minimum applies only in this branch. Example: a 100x1000 image in the 800x1700
            // box gives 170x1700; with 200dp equal to 400 px, the width becomes 400 and the aspect
            // ratio is lost.
            if (windowWidth < minWidth) {
                Logger.d(
                    TAG,
                    "The calculated width($windowWidth) is smaller than limit($minWidth).\nTo ensure a minimum area, the aspect ratio of the image will be different from what you want."
                )
                windowWidth = minWidth
            }
        }

        // 푸터 높이 추가
        windowHeight += footerPx

        Logger.d(TAG, "size = (" + windowWidth.toInt() + ", " + windowHeight.toInt() + ").")

        // Returned in dp, not px, for WebViewPopupManager.popupConfiguration and the listener's
        // resize callback.
        return Pair(
            ScreenUtils.toDp(windowWidth, context),
            ScreenUtils.toDp(windowHeight, context)
        )
    }

    /**
     * This closes this notice (its noticeId), whichever notice was shown after it.
     */
    private fun closeImageNotice(exception: GamebaseException) {
        // Looks up whatever view is registered under this noticeId rather than using this
        // instance, then closes the session with the given exception. It is used for custom-scheme
        // auto close and for the timeout.
        val currentId = noticeId
        val imageNoticeView = ImageNoticeManager.findView(currentId)
        imageNoticeView?.reset()
        ImageNoticeManager.closeSession(currentId, exception)
    }

    private fun closeImageNoticesWithMainDispatcher(exception: GamebaseException) {
        // The timeout callback may run off the main thread, and Android views must be touched on
        // the main thread, so the close is switched to Dispatchers.Main.
        AppScope.launchDefault {
            withContext(Dispatchers.Main) {
                closeImageNotice(exception)
            }
        }
    }

    /**
     * The exception is ignored. Cancelling first stops a later timeout from closing a session that
     * is already finished.
     */
    private fun cancelTimeoutAndClose(e: GamebaseException?) {
        webviewTimeoutJob.cancel()
        onCloseImageNotice()
    }

    override fun show() {
        // Registered before the web view opens so that closeImageNotice can find this view through
        // ImageNoticeManager.findView.
        ImageNoticeManager.registerView(noticeId, this)
        // Back press always closes the popup, and cancelTimeoutAndClose is passed as the close
        // callback.
        WebViewStaticWrapper.showWebView(
            activity,
            url,
            webViewConfig,
            popupConfiguration,
            BackPressAction.ALWAYS_CLOSE,
            ::cancelTimeoutAndClose,
            null,
            null
        )
    }

    override val noticeType = ImageNoticeType.POPUP

    /**
     * Only closes the web view. Cancelling the timeout and notifying the caller are left to the
     * close callback given in show().
     */
    override fun reset() {
        WebViewStaticWrapper.closeWebView(activity)
    }

    companion object {
        private const val TAG = "ImageNoticePopupView"
        private const val CLASS_NAME = "com.pridalio.android.gamebase.imagenotice.view.ImageNoticePopupView"
    }
}
