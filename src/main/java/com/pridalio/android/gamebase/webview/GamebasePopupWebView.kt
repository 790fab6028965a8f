/*
 * Shows a web page in a popup laid over an Activity and reports how it closed. The init block
 * hides the action bar and adds a full-screen dimmed RelativeLayout. It inflates the popup layout
 * and starts a load timeout. createWebView then configures the WebView and loads the URL. A
 * global-layout listener sizes the popup and attaches it to the dimmed layout. The popup stays
 * invisible until WebViewBaseClient sees the page finish at 100% progress. Load errors, the
 * timeout and the close controls all end in dismiss(). dismiss() restores the action bar, tears
 * down the views and calls the callback.
 */
package com.pridalio.android.gamebase.webview

import android.annotation.SuppressLint
import android.annotation.TargetApi
import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.net.http.SslError
import android.os.Build.VERSION_CODES
import android.text.TextUtils
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.view.ViewManager
import android.view.ViewTreeObserver
import android.view.animation.AlphaAnimation
import android.webkit.ClientCertRequest
import android.webkit.CookieManager
import android.webkit.RenderProcessGoneDetail
import android.webkit.SslErrorHandler
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast
import androidx.core.view.children
import com.pridalio.android.gamebase.GamebaseCallback
import com.pridalio.android.gamebase.GamebaseCoreProvider
import com.pridalio.android.gamebase.GamebaseDataCallback
import com.pridalio.android.gamebase.GamebaseSystemInfo
import com.pridalio.android.gamebase.GamebaseWebViewConfiguration.Companion.STYLE_POPUP
import com.pridalio.android.gamebase.R
import com.pridalio.android.gamebase.WebViewStaticWrapper
import com.pridalio.android.gamebase.base.GamebaseError
import com.pridalio.android.gamebase.base.GamebaseException
import com.pridalio.android.gamebase.base.log.Logger
import com.pridalio.android.gamebase.base.ui.SimpleAlertDialog
import com.pridalio.android.gamebase.base.ui.SimpleToast
import com.pridalio.android.gamebase.base.web.WebProtocolHandler
import com.pridalio.android.gamebase.protocol.ShowWebViewProtocol
import com.pridalio.android.gamebase.scheme.SchemeHandler
import com.pridalio.android.gamebase.util.runOnUiThread
import com.pridalio.android.gamebase.webview.uploader.FileUploader
import com.pridalio.android.gamebase.webviewconfig.GamebaseWebViewConfiguration
import app.util2.AppScope
import display.dpToPixelSize
import app.webview.FileUploaderFactory
import app.webview.PermissionRequester
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.withTimeout
import app.loading.LoadingOverlay
import webutil.applyWindowMode
import webutil.describeRenderProcessGone
import webutil.logResourceError
import webutil.showMessage
import java.util.Locale
import kotlin.math.min
import kotlin.math.roundToInt

/**
 * Log tag shared by every Logger call in this file, including the inner clients.
 */
private const val TAG = "GamebasePopupWebView"

/**
 * The popup exists once it is constructed: init does all setup asynchronously, and dismiss() is
 * the only teardown path. callback receives null on a user close and a GamebaseError on timeout,
 * load or render failures. dataCallback receives URLs that match schemeList.
 */
class GamebasePopupWebView(
    private var activity: Activity,
    private val intent: GamebaseWebViewConfiguration,
    private val configuration: WebViewPopupConfiguration,
    callback: GamebaseCallback?,
    private val schemeList: List<String>,
    private val dataCallback: GamebaseDataCallback<String>?
) {

    /**
     * Title from the configuration; when it is non-empty it wins over any page title in
     * updateTitle.
     */
    private var customTitle: String? = null
    /**
     * Copied from the configuration in createWebView; while it is null, shouldOverrideUrl never
     * intercepts a URL.
     */
    private var schemeHandler: SchemeHandler? = null
    /**
     * The file-chooser callback the WebView is waiting on, kept until the uploader result arrives
     * or a new chooser request replaces it.
     */
    var fileCallback: ValueCallback<Array<Uri>>? = null
    /**
     * Created per chooser request in onShowFileChooser; it also gets the permission and activity
     * results and the dismiss notice.
     */
    var fileUploader: FileUploader? = null
    /**
     * Set only once, from the configuration URL. The error handlers compare failing URLs against
     * it, so only failures of that first URL close the popup.
     */
    private var currentUrl: String? = null

    /**
     * Inflated popup container holding the navigation bar and WebView; null before inflation and
     * after dismiss, which checkLayoutSize treats as nothing to size.
     */
    private var popupRootLayout: LinearLayout? = null
    /**
     * Whether the action bar was showing before init hid it. null means there is nothing to
     * restore, and dismiss resets it to null so restoring happens once.
     */
    private var actionBarShowing: Boolean? = null
    /**
     * Action bar height captured in init, kept at 0 when the bar was not showing.
     */
    private var actionBarHeight: Int = 0
    /**
     * The load-timeout job; it is cancelled by the first onPageStarted and by dismiss.
     */
    private var timeoutJob: Job? = null

    /**
     * Held in a var so dismiss can clear it after one call, so the owner is told about the close
     * only once.
     */
    private var callback: GamebaseCallback? = callback
    private var webView: WebView? = null
    private var backButton: View? = null
    private var backButtonEnabled = false
    /**
     * Both buttons are looked up inside the popup layout, so they exist only if the inflated
     * layout has those ids.
     */
    private var closeButton: View? = null
    private var titleView: TextView? = null
    /**
     * Mirrors navigation-bar visibility; when false, isContentHidden stays true for the popup's
     * whole life.
     */
    private var visibleOnProgress = true
    /**
     * When true, a matched user scheme also closes the web view after dataCallback is told.
     */
    private var closeOnScheme = true

    /**
     * Full-screen dimmed backdrop added over the activity content; the popup is centred inside it,
     * and taps on it may close the popup.
     */
    private val parentLayout = RelativeLayout(activity)
    private val loadingIndicator = LoadingOverlay()
    /**
     * Used both as the withTimeout limit and, doubled, as the delay inside it, so the default
     * timeout always fires after 10000 ms unless cancelled first.
     */
    private val timeoutMillis = 10000L
    /**
     * When the configuration supplies a job, it replaces the default timeout job entirely.
     */
    private var customTimeoutJob = configuration.customTimeoutJob
    private var dimmedBackgroundColor = configuration.dimmedBackgroundColor
    private val webViewListener = configuration.webViewListener

    /**
     * Last known orientation, updated by checkOrientationChanged so each rotation is reported
     * once.
     */
    private var orientation = activity.resources.configuration.orientation
    /**
     * Runs on every layout pass of parentLayout; it is registered in init and removed in dismiss.
     */
    private val layoutListener = ViewTreeObserver.OnGlobalLayoutListener { checkLayoutSize() }

    /**
     * Returns true for every back-key event so the system never handles it. It acts only on
     * ACTION_UP, so one press triggers onBackPressed once rather than on both down and up.
     */
    private val keyListener = View.OnKeyListener { _, keyCode, event ->
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (event != null && event.action == KeyEvent.ACTION_UP) {
                onBackPressed()
            }
            true
        } else {
            false
        }
    }

    /**
     * Setup runs in a coroutine on the main dispatcher. It touches views and the activity window.
     */
    init {
        AppScope.launchNamed("GamebasePopupWebView.show", Dispatchers.Main) {
            // value is a (wasShowing, height) pair. The support-library action bar is tried first
            // by reflection. If the class is missing or the activity is not that type, the catch
            // falls back to the platform action bar. Either way the bar is hidden while the popup
            // is up.
            val value = try {
                val appCompatActivityClass = Class.forName("android.support.v7.app.AppCompatActivity")
                val compatActivity = appCompatActivityClass.cast(activity)
                val actionBar = appCompatActivityClass.getDeclaredMethod("getSupportActionBar").invoke(compatActivity)
                if (actionBar != null) {
                    val actionBarClass = Class.forName("android.support.v7.app.ActionBar")
                    val isShowing = actionBarClass.getDeclaredMethod("isShowing").invoke(actionBar) as Boolean?
                    val height = actionBarClass.getDeclaredMethod("getHeight").invoke(actionBar) as Int? ?: 0
                    actionBarClass.getDeclaredMethod("hide").invoke(actionBar)

                    // Height is only kept when the bar was actually showing; a hidden bar
                    // contributes 0.
                    if (isShowing != null && isShowing) {
                        Pair(isShowing, height)
                    } else {
                        Pair(isShowing, 0)
                    }
                } else {
                    Pair(null, 0)
                }
            } catch (e: Exception) {
                // The platform bar is hidden before its height is read, and a missing bar yields a
                // null flag and height 0.
                val isShowing = activity.actionBar?.isShowing
                activity.actionBar?.hide()
                val height = activity.actionBar?.height ?: 0

                if (isShowing != null && isShowing) {
                    Pair(isShowing, height)
                } else {
                    Pair(isShowing, 0)
                }
            }

            // Stored for dismiss, which shows or hides the bar again according to this flag.
            actionBarShowing = value.first
            actionBarHeight = value.second

            // The backdrop is made invisible before it is attached, so nothing is drawn until the
            // page has loaded.
            hideContentForLoad()

            // The click listener is always installed but only closes the popup when
            // closeOnTouchOutside is set.
            parentLayout.setOnClickListener { if (configuration.closeOnTouchOutside) closeFromUser() }
            parentLayout.setBackgroundColor(dimmedBackgroundColor)
            // Adds the backdrop on top of the existing content at full size; the popup itself is
            // attached later by checkLayoutSize once sizes are known.
            activity.addContentView(parentLayout, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
            // Inflated without a parent, so its final layout params are created in checkLayoutSize
            // rather than taken from the layout file.
            popupRootLayout = activity.layoutInflater
                .inflate(R.layout.activity_web_popup, null) as LinearLayout
            // A dead ViewTreeObserver cannot take listeners, hence the isAlive check.
            parentLayout.viewTreeObserver.let {
                if (it.isAlive) {
                    it.addOnGlobalLayoutListener(layoutListener)
                }
            }

            // Throws if the inflated layout lacks layout_webview_popup; the WebView and its
            // controls are looked up under this container.
            val webViewLayout = popupRootLayout!!.findViewById<ViewGroup>(R.id.layout_webview_popup)!!
            createWebView(webViewLayout, intent)

            // withTimeout(10000) wraps delay(20000), so the block always times out at 10000 ms.
            // The TimeoutCancellationException then turns into a dismiss with error code 7002.
            // Cancelling the job first, from onPageStarted or dismiss, prevents it.
            timeoutJob = customTimeoutJob ?: AppScope.launchDefault {
                try {
                    withTimeout(timeoutMillis) {
                        delay(timeoutMillis * 2)
                    }
                } catch (e: TimeoutCancellationException) {
                    dismiss(GamebaseError.newError(
                        GamebasePopupWebView::class.java.name,
                        7002,
                        e
                    ))
                }
            }
            // start() matters for a custom job created lazily; for a job that is already running
            // it has no effect.
            timeoutJob?.start()
        }
    }

    /**
     * Compares the current configuration orientation with the stored one and stores the new value,
     * so only the first layout pass after a rotation returns true.
     */
    private fun checkOrientationChanged(): Boolean {
        val newOrientation = activity.resources.configuration.orientation
        val rotated = (newOrientation != orientation).also {
            if (it) {
                orientation = newOrientation
            }
        }
        return rotated
    }

    /**
     * Reports rotation to the listener with the orientation that checkOrientationChanged just
     * stored.
     */
    private fun notifyOrientationChanged(isChanged: Boolean) {
        if (isChanged) {
            webViewListener?.onOrientationChanged(webView, orientation)
        }
    }

    /**
     * Called on every global layout. It computes the popup size, applies it only when it differs
     * from the current params, and attaches the popup on first sizing. Every exit path still
     * reports rotation.
     */
    private fun checkLayoutSize() {
        val isChanged = checkOrientationChanged()
        // After dismiss the popup is gone, so only the orientation report remains.
        if (popupRootLayout == null) {
            notifyOrientationChanged(isChanged)
            return
        }

        // A listener-supplied size is in dp and converted to px; a null result falls back to the
        // configured rule.
        val newSize = webViewListener?.calculatePopupSize(parentLayout, popupRootLayout!!)?.let {
            Pair(convertDpToPx(activity, it.first), convertDpToPx(activity, it.second))
        } ?: when (configuration.calcRule) {
            // Rule 0 scales the backdrop size. For example, 1080x1920 px with ratios 0.9 and 0.8
            // gives 972x1536 px.
            0 -> Pair((parentLayout.width * configuration.widthRatio).roundToInt(), (parentLayout.height * configuration.heightRatio).roundToInt())
            // Rule 1 uses fixed dp sizes capped by the backdrop. For example, 400 dp at density 3
            // is 1200 px; against a 1080 px wide backdrop, min gives 1080.
            1 -> Pair(
                min(parentLayout.width, convertDpToPx(activity, configuration.widthDp)),
                min(parentLayout.height, convertDpToPx(activity, configuration.heightDp))
            )
            else -> Pair(0, 0)
        }

        val webViewWidth = newSize.first
        val webViewHeight = newSize.second
        val layoutParams = popupRootLayout!!.layoutParams
        // Setting new layout params triggers another layout pass and this listener again.
        // Returning on equal sizes stops that from repeating.
        if (layoutParams != null && layoutParams.width == webViewWidth && layoutParams.height == webViewHeight) {
            Logger.v(TAG, "onGlobalLayout() : size is same. return")
            notifyOrientationChanged(isChanged)
            return
        }
        Logger.v(TAG, "Parent Layout size : (${parentLayout.width}, ${parentLayout.height})")
        Logger.v(TAG, "density : (${activity.applicationContext.resources.displayMetrics.density})")
        Logger.v(TAG, "webview layout width : ${popupRootLayout?.layoutParams?.width?.toString()} -> $webViewWidth")
        Logger.v(TAG, "webview layout height : ${popupRootLayout?.layoutParams?.height?.toString()} -> $webViewHeight")

        // Centred in the backdrop; the floating close button is positioned relative to this view.
        val params = RelativeLayout.LayoutParams(webViewWidth, webViewHeight)
        params.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE)
        popupRootLayout!!.layoutParams = params

        // if popup WebView layout is not attached to root layout yet, do now
        var isAttached = false
        // Looks for the popup among the backdrop's direct children by identity, to find out
        // whether an earlier pass already attached it.
        parentLayout.children.forEach {
            if (it === popupRootLayout) {
                isAttached = true
            }
        }

        // Attaching happens on the first pass that reaches here, so the floating close button is
        // added once as well.
        if (!isAttached) {
            parentLayout.addView(popupRootLayout)
            if (configuration.floatingCloseButtonEnabled) {
                addFloatingCloseButton(activity, parentLayout, popupRootLayout, configuration)
            }
        }

        // Reported after the new size has been applied, so a listener sees the popup with its new
        // params.
        notifyOrientationChanged(isChanged)
    }

    /**
     * calculate pixels from dp
     *
     * @param dp dp value
     * @return pixels based on device display density
     */
    private fun convertDpToPx(activity: Activity, dp: Int): Int {
        // Rounds dp times density. For example, 48 dp at density 2.625 gives 126 px.
        return (dp * activity.applicationContext.resources.displayMetrics.density).roundToInt()
    }

    /**
     * add floating close button on popup webview
     */
    private fun addFloatingCloseButton(activity: Activity?, parent: RelativeLayout?, anchor: ViewGroup?, configuration: WebViewPopupConfiguration) {
        // Missing arguments mean nothing is added; the popup simply has no floating button.
        if (activity == null || parent == null || anchor == null) {
            return
        }

        val floatingCloseButton = ImageView(activity)
        val closeButtonSize = dpToPixelSize(configuration.floatingCloseButtonSizeDp, activity)
        val closeButtonLayoutParams = RelativeLayout.LayoutParams(closeButtonSize, closeButtonSize)
        val closeButtonOffset = dpToPixelSize(configuration.floatingCloseButtonOffsetDp, activity)
        val floatingPosition = configuration.floatingCloseButtonPosition
        // The first rule of each case puts the button on one side of the popup. The second picks
        // its place along the other axis. The margin on the facing side leaves a gap of
        // closeButtonOffset between button and popup.
        when (floatingPosition) {
            WebViewPopupFloatingCloseButtonPosition.TOP_LEFT -> {
                closeButtonLayoutParams.addRule(RelativeLayout.ABOVE, anchor.id)
                closeButtonLayoutParams.addRule(RelativeLayout.ALIGN_LEFT, anchor.id)
                closeButtonLayoutParams.setMargins(0, 0, 0, closeButtonOffset)
            }
            WebViewPopupFloatingCloseButtonPosition.TOP_CENTER -> {
                closeButtonLayoutParams.addRule(RelativeLayout.ABOVE, anchor.id)
                closeButtonLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL, anchor.id)
                closeButtonLayoutParams.setMargins(0, 0, 0, closeButtonOffset)
            }
            WebViewPopupFloatingCloseButtonPosition.TOP_RIGHT -> {
                closeButtonLayoutParams.addRule(RelativeLayout.ABOVE, anchor.id)
                closeButtonLayoutParams.addRule(RelativeLayout.ALIGN_RIGHT, anchor.id)
                closeButtonLayoutParams.setMargins(0, 0, 0, closeButtonOffset)
            }
            WebViewPopupFloatingCloseButtonPosition.BOTTOM_LEFT -> {
                closeButtonLayoutParams.addRule(RelativeLayout.BELOW, anchor.id)
                closeButtonLayoutParams.addRule(RelativeLayout.ALIGN_LEFT, anchor.id)
                closeButtonLayoutParams.setMargins(0, closeButtonOffset, 0, 0)
            }
            WebViewPopupFloatingCloseButtonPosition.BOTTOM_CENTER -> {
                closeButtonLayoutParams.addRule(RelativeLayout.BELOW, anchor.id)
                closeButtonLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL, anchor.id)
                closeButtonLayoutParams.setMargins(0, closeButtonOffset, 0, 0)
            }
            WebViewPopupFloatingCloseButtonPosition.BOTTOM_RIGHT -> {
                closeButtonLayoutParams.addRule(RelativeLayout.BELOW, anchor.id)
                closeButtonLayoutParams.addRule(RelativeLayout.ALIGN_RIGHT, anchor.id)
                closeButtonLayoutParams.setMargins(0, closeButtonOffset, 0, 0)
            }
            WebViewPopupFloatingCloseButtonPosition.LEFT_TOP -> {
                closeButtonLayoutParams.addRule(RelativeLayout.LEFT_OF, anchor.id)
                closeButtonLayoutParams.addRule(RelativeLayout.ALIGN_TOP, anchor.id)
                closeButtonLayoutParams.setMargins(0, 0, closeButtonOffset, 0)
            }
            WebViewPopupFloatingCloseButtonPosition.LEFT_CENTER -> {
                closeButtonLayoutParams.addRule(RelativeLayout.LEFT_OF, anchor.id)
                closeButtonLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL, anchor.id)
                closeButtonLayoutParams.setMargins(0, 0, closeButtonOffset, 0)
            }
            WebViewPopupFloatingCloseButtonPosition.LEFT_BOTTOM -> {
                closeButtonLayoutParams.addRule(RelativeLayout.LEFT_OF, anchor.id)
                closeButtonLayoutParams.addRule(RelativeLayout.ALIGN_BOTTOM, anchor.id)
                closeButtonLayoutParams.setMargins(0, 0, closeButtonOffset, 0)
            }
            WebViewPopupFloatingCloseButtonPosition.RIGHT_TOP -> {
                closeButtonLayoutParams.addRule(RelativeLayout.RIGHT_OF, anchor.id)
                closeButtonLayoutParams.addRule(RelativeLayout.ALIGN_TOP, anchor.id)
                closeButtonLayoutParams.setMargins(closeButtonOffset, 0, 0, 0)
            }
            WebViewPopupFloatingCloseButtonPosition.RIGHT_CENTER -> {
                closeButtonLayoutParams.addRule(RelativeLayout.RIGHT_OF, anchor.id)
                closeButtonLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL, anchor.id)
                closeButtonLayoutParams.setMargins(closeButtonOffset, 0, 0, 0)
            }
            WebViewPopupFloatingCloseButtonPosition.RIGHT_BOTTOM -> {
                closeButtonLayoutParams.addRule(RelativeLayout.RIGHT_OF, anchor.id)
                closeButtonLayoutParams.addRule(RelativeLayout.ALIGN_BOTTOM, anchor.id)
                closeButtonLayoutParams.setMargins(closeButtonOffset, 0, 0, 0)
            }
        }

        // The button is added as a sibling of the popup inside the backdrop, so its RelativeLayout
        // rules can refer to the popup's id.
        floatingCloseButton.layoutParams = closeButtonLayoutParams
        floatingCloseButton.setImageResource(configuration.floatingCloseButtonImageResource)
        floatingCloseButton.isClickable = true
        // Closes like the built-in close button, with no error.
        floatingCloseButton.setOnClickListener { dismiss(null) }
        parent.addView(floatingCloseButton)
    }

    /**
     * Binds the views found in the inflated layout and applies the navigation-bar, button and
     * window settings. It then configures the WebView and loads the URL unless the scheme handler
     * takes it. The body runs in its own main-dispatcher coroutine, so webView and the buttons are
     * null until it has run.
     */
    private fun createWebView(
        parentLayout: ViewGroup,
        intent: GamebaseWebViewConfiguration
    ) {
        // All view work happens here, inside the coroutine.
        AppScope.launchNamed("GamebasePopupWebView.onCreate()", Dispatchers.Main) {
            currentUrl = intent.url
            schemeHandler = intent.schemeHandler
            // Adds the popup's show-webview protocol to the handler; the cast throws
            // ClassCastException if the handler is not a WebProtocolHandler.
            schemeHandler?.let { registerProtocol(it as WebProtocolHandler) }
            webView = parentLayout.findViewById(R.id.webview)
            backButton = parentLayout.findViewById(R.id.back_button)
            closeButton = parentLayout.findViewById(R.id.close_button)
            webView?.setBackgroundColor(intent.backgroundColor)
            titleView = parentLayout.findViewById(R.id.title_view)

            // The value -1 passed to the bar getters below means not configured, and the code then
            // leaves the layout's own colour or height in place.
            val barLayout: View? = parentLayout.findViewById(R.id.navigation_bar)
            customTitle = intent.title
            val barColor = intent.getNavigationBarColor(-1)
            var barHeight = intent.getNavigationBarHeight(-1)
            val barVisible = intent.isNavigationBarVisible()
            visibleOnProgress = barVisible
            closeOnScheme = intent.isCloseOnScheme()
            backButtonEnabled = intent.isBackButtonVisible(true)

            val backButtonImage = intent.getBackButtonImageResource()
            val closeButtonImage = intent.getCloseButtonImageResource()

            val fullScreen = intent.isFullScreen()
            val window = activity.window
            applyWindowMode(false, fullScreen, window)

            // A hidden bar gets height 0, which is not -1, so its height is also set to 0 px
            // below.
            if (!barVisible) {
                barHeight = 0
            }

            // INVISIBLE is used here; the bar height is set separately.
            barLayout?.apply {
                visibility = if (visibleOnProgress) View.VISIBLE else View.INVISIBLE

                if (barColor != -1) {
                    setBackgroundColor(barColor)
                }

                // The height is converted from dp; for example, 0 from a hidden bar collapses the
                // bar to 0 px.
                if (barHeight != -1) {
                    layoutParams = layoutParams.apply { height = dpToPixelSize(barHeight, parentLayout.context) }
                }
            }

            // A custom image replaces the layout's image only when it differs from the default.
            // The click always goes through onBackPressed so the configured back-press action
            // applies.
            backButton?.apply {
                if (backButtonImage != GamebaseWebViewConfiguration.DEFAULT_BACK_BUTTON_IMAGE) {
                    parentLayout.findViewById<ImageView>(R.id.back_button_image)?.setImageResource(backButtonImage)
                }
                setOnClickListener {
                    onBackPressed()
                }
            }

            // The close button dismisses with no error, so the owner sees a normal close.
            closeButton?.apply {
                if (closeButtonImage != GamebaseWebViewConfiguration.DEFAULT_CLOSE_BUTTON_IMAGE) {
                    parentLayout.findViewById<ImageView>(R.id.close_button_image)?.setImageResource(closeButtonImage)
                }
                setOnClickListener {
                    dismiss(null)
                }
            }

            // With no custom title this clears the text until the page reports its title through
            // onReceivedTitle.
            updateTitle(null)
            updateBackButton()

            // Configure WebView
            configureWebView(webView)

            // Fix the text zoom at 100%
            if (intent.isFixedTextZoom()) {
                webView?.settings?.textZoom = 100
            }

            // This switch applies to every WebView in the process, not only this popup.
            WebView.setWebContentsDebuggingEnabled(intent.isWebContentsDebuggingEnabled())

            // Load URL
            currentUrl?.let {
                // Asks the scheme handler first, so a starting URL that it claims is handled by it
                // and never loaded. HTML data is also loaded only when a URL is set.
                if (!shouldOverrideUrl(webView, currentUrl)) {
                    when {
                        // The load type is compared ignoring case. DEFAULT_HTML loads the
                        // configured HTML with a null base URL; DEFAULT and any other value load
                        // the URL.
                        intent.getLoadUrlType().equals("DEFAULT", true) -> {
                            webView?.loadUrl(currentUrl!!)
                        }

                        intent.getLoadUrlType().equals("DEFAULT_HTML", true) -> {
                            webView?.loadDataWithBaseURL(null, intent.getHtmlData(), "text/html", "utf-8", null)
                        }

                        else -> {
                            // Default Type
                            webView?.loadUrl(currentUrl!!)
                        }
                    }
                }
            }

            // The WebView takes focus so key events reach keyListener. The same listener on the
            // popup root catches back presses when focus is there.
            webView?.isFocusableInTouchMode = true
            webView?.requestFocus()
            webView?.setOnKeyListener(keyListener)
            popupRootLayout?.setOnKeyListener(keyListener)
        }
    }

    /**
     * Hide the content until it has finished loading
     */
    private fun hideContentForLoad() {
        // Stays invisible until showWhenProgressComplete makes it visible; the loading overlay, if
        // enabled, appears after a 2000 ms delay.
        parentLayout.visibility = View.INVISIBLE
        if (configuration.showProgressOnLoading) {
            loadingIndicator.showWithDelay(activity, true, true, 2000L)
        }
    }

    /**
     * The protocol's completion callback only re-focuses the WebView it gets.
     */
    private fun registerProtocol(handler: WebProtocolHandler) {
        handler.setProtocol(ShowWebViewProtocol.host, ShowWebViewProtocol.path, ShowWebViewProtocol(STYLE_POPUP) { view, exception ->
            focusWebView(view, exception)
        })
    }

    /**
     * Destroys the WebView and clears the field, so later calls through webView?. do nothing.
     */
    private fun releaseWebView() {
        popupRootLayout?.removeView(webView)
        webView?.destroy()
        webView = null
    }

    /**
     * True while the popup has not yet been revealed, or always when the navigation bar is hidden.
     * The error handlers only close the popup for failures while this is true.
     */
    private fun isContentHidden() = !visibleOnProgress || parentLayout.visibility != View.VISIBLE

    /**
     * Closes the popup and reports error (null for a user close) to the callback. isRequested true
     * skips the closeWebView call at the end. It can be called from any thread because the view
     * work is done on the main dispatcher.
     */
    fun dismiss(error: GamebaseException?, isRequested: Boolean = false) {
        // Cancelled first and synchronously, so the timeout cannot dismiss again while teardown is
        // pending.
        timeoutJob?.let {
            if (it.isActive) it.cancel()
        }
        AppScope.launchNamed("GamebasePopupWebView.dismiss", Dispatchers.Main) {
            // Puts the action bar back to the state captured in init, using the same
            // reflection-then-platform fallback.
            actionBarShowing?.let {
                try {
                    val appCompatActivityClass = Class.forName("android.support.v7.app.AppCompatActivity")
                    val compatActivity = appCompatActivityClass.cast(activity)
                    val actionBar = appCompatActivityClass.getDeclaredMethod("getSupportActionBar").invoke(compatActivity)
                    val actionBarClass = Class.forName("android.support.v7.app.ActionBar")
                    if (it) {
                        actionBar?.apply {
                            actionBarClass.getDeclaredMethod("show").invoke(actionBar)
                        }
                    } else {
                        actionBar?.apply {
                            actionBarClass.getDeclaredMethod("hide").invoke(actionBar)
                        }
                    }
                } catch (e: Exception) {
                    if (it) {
                        activity.actionBar?.show()
                    } else {
                        activity.actionBar?.hide()
                    }
                }
            }
            // Cleared so a second dismiss does not touch the action bar again.
            actionBarShowing = null

            // The WebView is destroyed before its containers are detached.
            releaseWebView()

            // Detaches the popup and the layout listener, then removes the backdrop from whatever
            // parent addContentView gave it.
            parentLayout.removeView(popupRootLayout)
            parentLayout.viewTreeObserver.removeOnGlobalLayoutListener(layoutListener)
            (parentLayout.parent as ViewManager?)?.apply {
                removeView(popupRootLayout)
                removeView(parentLayout)
            }

            // With popupRootLayout null, any later layout pass only reports orientation.
            popupRootLayout = null

            // Hides the loading overlay in case the popup closes before the page finished.
            if (configuration.showProgressOnLoading) {
                loadingIndicator.dismiss()
            }

            // Callback is cleared after its first use, so a repeated dismiss reports nothing more.
            runOnUiThread {
                callback?.onCallback(error)
                callback = null
            }

            // Requested closes skip this step.
            if (!isRequested) {
                WebViewStaticWrapper.closeWebView(activity)
            }
        }
        // Runs directly on the calling thread, outside the coroutine above.
        fileUploader?.onDismiss(activity)
    }

    /**
     * Show the content after loading has finished.
     */
    private fun showWhenProgressComplete() {
        // Returns once the popup is visible, so the fade-in and overlay dismissal happen once.
        if (parentLayout.visibility == View.VISIBLE) {
            return
        }

        webView?.let {
            val progress = it.progress
            Logger.d(TAG, "progress : $progress")
            // onPageFinished can arrive before progress reaches 100. In that case nothing changes,
            // and a later onPageFinished call retries.
            if (progress >= 100) {
                val anim = AlphaAnimation(0.0f, 1.0f)
                anim.duration = 200
                parentLayout.visibility = View.VISIBLE
                parentLayout.animation = anim

                if (configuration.showProgressOnLoading) {
                    loadingIndicator.dismiss()
                }
            }
        }
    }

    /**
     * The back button shows only when it is enabled and the WebView has history. INVISIBLE keeps
     * its space in the bar.
     */
    private fun updateBackButton() {
        backButton?.let {
            if (backButtonEnabled && webView?.canGoBack() == true) {
                it.visibility = View.VISIBLE
            } else {
                it.visibility = View.INVISIBLE
            }
        }
    }

    /**
     * Shared by the hardware back key and the back button. IGNORE does nothing, ALWAYS_CLOSE
     * dismisses, and any other action navigates history first.
     */
    fun onBackPressed() {
        AppScope.launchNamed("GamebasePopupWebView.onBackPressed()", Dispatchers.Main) {
            val webView = webView

            // The action is read from the configuration each time, not cached.
            when (intent.getBackPressAction()) {
                BackPressAction.IGNORE -> {
                    Logger.d(TAG, "onBackPressed() -> ignore Back Key")
                }

                BackPressAction.ALWAYS_CLOSE -> {
                    Logger.d(TAG, "onBackPressed() -> dismiss()")
                    dismiss(null)
                }

                else -> {
                    handleBackPress(webView)
                }
            }
        }
    }

    /**
     * Goes back in history when possible; otherwise closes the popup without an error.
     */
    private fun handleBackPress(webView: WebView?) {
        if (webView != null && webView.canGoBack()) {
            Logger.d(TAG, "onBackPressed() -> canGoBack()")
            // The current load is stopped before going back.
            webView.stopLoading()
            webView.goBack()
        } else {
            Logger.d(TAG, "onBackPressed() -> dismiss()")
            dismiss(null)
        }
    }

    /**
     * The exception is ignored; the view only regains focus so key handling keeps working.
     */
    private fun focusWebView(view: WebView?, exception: GamebaseException?) {
        view?.isFocusableInTouchMode = true
        view?.requestFocus()
    }

    /**
     * Used by the backdrop tap; a user close carries no error.
     */
    fun closeFromUser() {
        dismiss(null)
    }

    /**
     * A non-empty customTitle always wins; otherwise the given title, which may be null, replaces
     * the text.
     */
    private fun updateTitle(title: String?) {
        titleView?.apply {
            if (TextUtils.isEmpty(customTitle)) {
                text = title
            } else {
                text = customTitle
            }
        }
    }

    /**
     * Installs this popup's clients and settings on the given WebView; createWebView calls it
     * before loading.
     */
    @SuppressLint("SetJavaScriptEnabled")
    fun configureWebView(webView: WebView?) {
        webView?.apply {
            webViewClient = WebViewBaseClient()
            webChromeClient = FileChooserChromeClient()
            // Hardware layer for the WebView; the fade-in animation runs on its parent backdrop.
            setLayerType(View.LAYER_TYPE_HARDWARE, null)
            with(settings) {
                javaScriptEnabled = true
                domStorageEnabled = true
                loadWithOverviewMode = false
                useWideViewPort = true
                allowFileAccess = true
                allowContentAccess = true
                setSupportMultipleWindows(true)
                // Pages in the popup never load http sub-resources into an https page.
                mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
            }

            // The cookie manager is process-wide, but third-party cookies are enabled only for
            // this WebView.
            CookieManager.getInstance().apply {
                setAcceptCookie(true)
                setAcceptThirdPartyCookies(webView, true)
            }
        }
    }

    /**
     * Delegates to the scheme handler, whose answer decides; with no handler every URL loads
     * normally.
     */
    fun shouldOverrideUrl(view: WebView?, url: String?): Boolean {
        Logger.d(TAG, "shouldOverrideUrlLoading($url)")
        return if (schemeHandler != null) {
            schemeHandler?.shouldHandleCustomScheme(activity, view, url) ?: false
        } else {
            false
        }
    }

    /**
     * Asks the user about an SSL error with localized texts. Both buttons cancel the request, so
     * the page is never loaded past the error. Only the negative button also closes the popup, and
     * only when the failing URL is the starting one and the content is still hidden.
     */
    fun showSslErrorDialog(handler: SslErrorHandler?, error: SslError?) {
        SimpleAlertDialog.show(activity, R.style.GamebaseTheme_Dialog, GamebaseSystemInfo.getInstance().gamebaseLanguage.getLocalizedStringValue("ssl_error_popup_title"),
            GamebaseSystemInfo.getInstance().gamebaseLanguage.getLocalizedStringValue("ssl_error_popup_message"),
            GamebaseSystemInfo.getInstance().gamebaseLanguage.getLocalizedStringValue("common_continue_button"),
            // An invalid certificate is never passed: the popup goes on without what it served.
            { _, _ -> handler?.cancel() },
            GamebaseSystemInfo.getInstance().gamebaseLanguage.getLocalizedStringValue("common_negative_button"),
            { _, _ ->
                handler?.cancel()
                // Matches the load-error rule: only a failure of the starting URL while hidden
                // closes the popup, with code 7003.
                if (isContentHidden() && currentUrl == error?.url) {
                    dismiss(
                        GamebaseError.newError(
                            GamebasePopupWebView::class.java.name,
                            7003,
                            GamebaseException("WebViewBaseClient.onReceivedSslError", -1, "SSL_ERROR : $error"))
                    )
                }
            },
            null, false)
    }

    /**
     * Reports URLs that contain any configured scheme to dataCallback. It does not stop the load
     * itself; shouldOverrideUrlLoading carries on after it.
     */
    fun processUserSchemeEvent(url: String?) {   // scheme base message
        if (dataCallback != null
            && schemeList.isNotEmpty()
            && !url.isNullOrEmpty()
        ) {
            val schemeFounded = schemeList.any { scheme ->
                url.lowercase(Locale.ROOT)
                    .contains(scheme.lowercase(Locale.ROOT))
            }
            // The URL is passed with a null error. With closeOnScheme set, the web view is also
            // closed, on the UI thread.
            if (schemeFounded) {
                runOnUiThread {
                    dataCallback.onCallback(url, null)
                    if (closeOnScheme) {
                        WebViewStaticWrapper.closeWebView(activity)
                    }
                }
            }
        }
    }

    /**
     * Lets the owner of the popup follow page loading and decide the popup size.
     */
    interface WebViewListener {
        /**
         * Called from WebViewBaseClient after the timeout is cancelled and the start time
         * recorded.
         */
        fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?)

        fun onPageFinished(view: WebView?, url: String?)

        /**
         * Returning true consumes the URL before the scheme handler or the WebView sees it.
         */
        fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean

        /**
         * Called after a layout pass detects a rotation, with the new configuration orientation.
         */
        fun onOrientationChanged(view: WebView?, orientation: Int)

        /**
         * Return a width and height in dp, or null to use the configured calcRule.
         */
        fun calculatePopupSize(parentView: View?, popupView: View?): Pair<Int, Int>?
    }

    /**
     * Ties WebView events to the popup. The first page start cancels the timeout, and page finish
     * reveals the content. Failures of the starting URL close the popup while it is hidden, or for
     * HTTP errors when closeOnHttpError is set. A crashed render process always closes it.
     */
    inner class WebViewBaseClient : WebViewClient() {
        private var pageStartTime: Long = 0L

        /**
         * Maps a WebViewClient error code to its name and meaning. For example, -2 with
         * description "x" gives "ERROR_HOST_LOOKUP(-2) : Server or proxy hostname lookup
         * failed(x)"; codes outside -16..-1 give ERROR_NOT_DEFINED.
         */
        private fun buildErrorMessage(errorCode: Int, description: String): String {
            val pair = when (errorCode) {
                -16 -> Pair("ERROR_UNSAFE_RESOURCE", "Resource load was canceled by Safe Browsing")
                -15 -> Pair("ERROR_TOO_MANY_REQUESTS", "Too many requests during this load")
                -14 -> Pair("ERROR_FILE_NOT_FOUND", "File not found")
                -13 -> Pair("ERROR_FILE", "Generic file error")
                -12 -> Pair("ERROR_BAD_URL", "Malformed URL")
                -11 -> Pair("ERROR_FAILED_SSL_HANDSHAKE", "Failed to perform SSL handshake")
                -10 -> Pair("ERROR_UNSUPPORTED_SCHEME", "Unsupported URI scheme")
                -9 -> Pair("ERROR_REDIRECT_LOOP", "Too many redirects")
                -8 -> Pair("ERROR_TIMEOUT", "Connection timed out")
                -7 -> Pair("ERROR_IO", "Failed to read or write to the server")
                -6 -> Pair("ERROR_CONNECT", "Failed to connect to the server")
                -5 -> Pair("ERROR_PROXY_AUTHENTICATION", "User authentication failed on proxy")
                -4 -> Pair("ERROR_AUTHENTICATION", "User authentication failed on server")
                -3 -> Pair("ERROR_UNSUPPORTED_AUTH_SCHEME", "Unsupported authentication scheme (not basic or digest)")
                -2 -> Pair("ERROR_HOST_LOOKUP", "Server or proxy hostname lookup failed")
                -1 -> Pair("ERROR_UNKNOWN", "Generic error")
                else -> Pair("ERROR_NOT_DEFINED", "Not defined in WebViewClient.java")
            }
            return "${pair.first}($errorCode) : ${pair.second}($description)"
        }

        /**
         * Any history change, including in-page navigation, refreshes the back button's
         * visibility.
         */
        override fun doUpdateVisitedHistory(view: WebView?, url: String?, isReload: Boolean) {
            Logger.v(TAG, "doUpdateVisitedHistory : $url")
            updateBackButton()
            super.doUpdateVisitedHistory(view, url, isReload)
        }

        @TargetApi(VERSION_CODES.LOLLIPOP)
        override fun onReceivedClientCertRequest(view: WebView?, request: ClientCertRequest?) {
            Logger.w(TAG, "onReceivedClientCertRequest : $request")
            super.onReceivedClientCertRequest(view, request)
        }

        /**
         * Any page start cancels the timeout, so the 10 s limit only covers the wait until loading
         * begins.
         */
        override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
            Logger.d(TAG, "onPageStarted($url)")

            timeoutJob?.cancel()
            pageStartTime = System.currentTimeMillis()
            webViewListener?.onPageStarted(view, url, favicon)
            super.onPageStarted(view, url, favicon)
        }

        /**
         * The load time is measured from the latest onPageStarted. Revealing is posted as a
         * coroutine rather than done inline.
         */
        override fun onPageFinished(view: WebView?, url: String?) {
            Logger.d(TAG, "onPageFinished($url)")

            val loadTime = System.currentTimeMillis() - pageStartTime
            Logger.d(TAG, "Page loading time: ${loadTime}ms")

            updateBackButton()
            webViewListener?.onPageFinished(view, url)

            AppScope.launchNamed("GamebasePopupWebView.show", Dispatchers.Main) {
                showWhenProgressComplete()
            }
        }

        /**
         * Older error callback: closes with code 7003 only when the failing URL is the starting
         * URL and the content is still hidden.
         */
        override fun onReceivedError(view: WebView?, errorCode: Int, description: String?, failingUrl: String?) {
            super.onReceivedError(view, errorCode, description, failingUrl)
            if (isContentHidden() && currentUrl == failingUrl) {
                dismiss(
                    GamebaseError.newError(
                        GamebasePopupWebView::class.java.name,
                        7003,
                        GamebaseException("WebViewBaseClient.onReceivedError", errorCode, buildErrorMessage(errorCode, description.toString())))
                )
            }
        }

        /**
         * Each present part of the request and error is appended to the log message as its own
         * line.
         */
        override fun onReceivedError(view: WebView?, request: WebResourceRequest?, error: WebResourceError?) {
            var logMsg = ""
            if (request != null) {
                logMsg += """
                        
                        URL : ${request.url}
                        """.trimIndent()
            }
            if (error != null) {
                logMsg += """
                        
                        ErrorCode : ${error.errorCode}
                        """.trimIndent()
                logMsg += """
                        
                        Description : ${error.description}
                        """.trimIndent()
            }
            Logger.d(TAG, "onReceivedError > $logMsg")

            // Passes the URL, the code (-1 when missing) and a lambda that reloads the view; when
            // that lambda runs is decided by logResourceError.
            logResourceError(request?.url?.toString(), error?.errorCode ?: -1, { view?.reload() })

            super.onReceivedError(view, request, error)
            // Failures of sub-resources do not match currentUrl, so only the main document closes
            // the popup.
            if (isContentHidden() && currentUrl == request?.url.toString()) {
                val errorCode = error?.errorCode ?: -1
                val e = GamebaseError.newError(
                    GamebasePopupWebView::class.java.name,
                    7003,
                    GamebaseException(
                        "WebViewBaseClient.onReceivedError",
                        errorCode,
                        buildErrorMessage(errorCode, error?.description.toString())
                    )
                )
                dismiss(e)
            }
        }

        /**
         * Logs the URL and status code, then closes with 7003 for the starting URL while it is
         * hidden, or at any time when closeOnHttpError is set.
         */
        override fun onReceivedHttpError(view: WebView?, request: WebResourceRequest?, response: WebResourceResponse?) {
            val logMsg = StringBuilder()
            if (request?.url != null) {
                logMsg.append("url : ")
                logMsg.append(request.url)
            }
            if (response != null) {
                logMsg.append(", ")
                logMsg.append("http status code : ")
                logMsg.append(response.statusCode)
            }
            Logger.d(TAG, "onReceivedHttpError($logMsg)")

            super.onReceivedHttpError(view, request, response)
            // Unlike the other errors, an HTTP error can close the popup after it is shown if
            // closeOnHttpError is set.
            if (isContentHidden() || configuration.closeOnHttpError) {
                if (currentUrl == request?.url?.toString()) {
                    val httpError = GamebaseError.newError(
                        GamebasePopupWebView::class.java.name,
                        7003,
                        GamebaseException("WebViewBaseClient.onReceivedHttpError", response?.statusCode ?: -1, response.toString())
                    )
                    dismiss(httpError)
                }
            }
        }

        /**
         * The base handler is not called; showSslErrorDialog decides, and both of its buttons
         * cancel the request.
         */
        override fun onReceivedSslError(view: WebView?, handler: SslErrorHandler?, error: SslError?) {
            val logMsg = StringBuilder()
            if (error != null) {
                logMsg.append("url : ")
                logMsg.append(error.url)
                logMsg.append(", ssl error : ")
                logMsg.append(error.toString())
            }

            Logger.d(TAG, "onReceivedSslError($logMsg)")
            showSslErrorDialog(handler, error)
        }

        /**
         * Reports the lost render process, closes the popup with code 7999, and returns true.
         */
        @TargetApi(VERSION_CODES.O)
        override fun onRenderProcessGone(view: WebView?, detail: RenderProcessGoneDetail): Boolean {
            Logger.w(TAG, "Popup WebView closed due to unexpected native crash")

            GamebaseCoreProvider.getInstance().internalReport?.reportClosedFailedWebViewEvent(
                view?.url,
                describeRenderProcessGone(view, detail)
            )

            val error = GamebaseError.newErrorWithAppendMessage(GamebasePopupWebView::class.java.name, 7999, "Popup WebView closed due to unexpected native crash")
            dismiss(error)

            // Returning true tells the WebView the app has handled the lost renderer, so the app
            // process is not ended with it.
            return true
        }

        /**
         * Order matters: the scheme event is reported first for every URL, then the listener and
         * then the scheme handler may consume it. Otherwise super decides, and the WebView loads
         * the URL. A null request becomes an empty URL.
         */
        override fun shouldOverrideUrlLoading(
            view: WebView?,
            request: WebResourceRequest?
        ): Boolean {
            val url = request?.url?.toString() ?: ""
            Logger.d(TAG, "shouldOverrideUrlLoading($url)")
            processUserSchemeEvent(url)

            // Check popup listener first
            if (webViewListener?.shouldOverrideUrlLoading(view, url) == true) return true

            // Check scheme handler
            if (shouldOverrideUrl(view, url)) return true

            return super.shouldOverrideUrlLoading(view, request)
        }

        /**
         * The deprecated form delegates to super with no popup handling.
         */
        @Suppress("DEPRECATION")
        override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
            return super.shouldOverrideUrlLoading(view, url)
        }
    }

    inner class FileChooserChromeClient : WebChromeClient() {
        /**
         * Each page title updates the title bar unless a custom title is set.
         */
        override fun onReceivedTitle(view: WebView?, title: String?) {
            super.onReceivedTitle(view, title)

            updateTitle(title)
        }

        /**
         * Hands the chooser request to a FileUploader. Returning true means the uploader will
         * later deliver files through filePathCallback. Returning false, after the
         * ActivityNotFoundException path, tells the WebView no chooser was shown.
         */
        override fun onShowFileChooser(
            webView: WebView?,
            filePathCallback: ValueCallback<Array<Uri>>?,
            fileChooserParams: FileChooserParams?
        ): Boolean {
            Logger.d(TAG, "onShowFileChooser()")
            // A pending earlier request is answered with null so the WebView is not left waiting
            // before it is replaced.
            if (fileCallback != null) {
                fileCallback?.onReceiveValue(null)
                fileCallback = null
            }
            fileCallback = filePathCallback

            fileChooserParams?.let {
                val acceptTypes = it.acceptTypes
                Logger.d(TAG, "acceptType: ")
                for (type in acceptTypes) {
                    Logger.d(TAG, type)
                }
                Logger.d(TAG, "Title: ${it.title}")
                Logger.d(TAG, "Mode: ${it.mode}")
                Logger.d(TAG, "captureEnabled: ${it.isCaptureEnabled}")
                Logger.d(TAG, "FilenameHint: ${it.filenameHint}")
            }

            // The created intent is discarded; the uploader builds its own chooser from
            // fileChooserParams.
            fileChooserParams?.createIntent()
            // The first lambda clears fileCallback and the second shows uploader messages on the
            // activity.
            return try {
                fileUploader = FileUploaderFactory.createFileUploader(activity, fileChooserParams,
                    { fileCallback = null },
                    { message -> showMessage(activity, message) })
                fileUploader?.startFileChooser(activity, filePathCallback, fileChooserParams)

                true
            } catch (e: ActivityNotFoundException) {
                // Cleared because no chooser will answer this request.
                fileCallback = null
                e.printStackTrace()
                Logger.w(TAG, "Exception while opening file chooser activity : " +
                        e.message)
                SimpleToast.showToast(activity.applicationContext, "Cannot Open File Chooser", Toast.LENGTH_LONG)
                false
            }
        }
    }

    /**
     * Must be forwarded from the hosting activity. Permission results arrive as intent extras and
     * go to the uploader. Chooser results go to it only when a file callback is waiting.
     */
    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        Logger.d(TAG, "onActivityResult($requestCode, $resultCode, ${data?.toString() ?: "null)"}")
        when (requestCode) {
            PermissionRequester.REQUEST_CODE -> {
                // Missing extras become empty arrays so the uploader always gets non-null input.
                val permissions = data?.getStringArrayExtra("permissions") ?: arrayOf()
                val grantResults = data?.getIntArrayExtra("grantResults") ?: intArrayOf()
                fileUploader?.onRequestPermissionsResult(activity, requestCode, permissions, grantResults)
            }

            // These request codes are forwarded only while a file callback is pending; without one
            // the result is dropped.
            38601, 38602 -> {
                val callback = fileCallback
                if (callback != null) {
                    fileUploader?.onActivityResult(requestCode, resultCode, data, callback)
                }
            }
        }
    }

}
