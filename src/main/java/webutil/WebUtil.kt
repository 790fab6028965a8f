package webutil

import android.app.Activity
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.webkit.RenderProcessGoneDetail
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Toast
import com.pridalio.android.gamebase.base.log.Logger
import com.pridalio.android.gamebase.base.ui.SimpleToast
import java.util.Collections

private const val TAG = "WebUtil"

/** The URLs already loaded again after a time-out, so that each is retried once. */
private val retriedUrls = Collections.synchronizedSet(HashSet<String>())

/**
 * Hides the status bar for a full-screen web view, and the navigation bar too when [immersive];
 * a window that is neither is left as the game set it.
 */
@Suppress("DEPRECATION")
fun applyWindowMode(immersive: Boolean, fullScreen: Boolean, window: Window) {
    if (fullScreen) window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
    if (immersive) {
        window.decorView.systemUiVisibility = window.decorView.systemUiVisibility or
            View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
    }
}

/** What the report tells of a web view whose renderer went away. */
fun describeRenderProcessGone(view: WebView?, detail: RenderProcessGoneDetail): Map<String, Any>? = mapOf(
    "url" to view?.url.toString(),
    "didCrash" to detail.didCrash(),
    "rendererPriorityAtExit" to detail.rendererPriorityAtExit()
)

/** Logs a resource that failed to load; one that timed out is loaded again, once. */
fun logResourceError(url: String?, code: Int, retry: () -> Unit) {
    Logger.w(TAG, "Resource error $code : $url")
    if (code == WebViewClient.ERROR_TIMEOUT && url != null && retriedUrls.add(url)) retry()
}

/** Tells the user what stopped the web view, such as a permission that was refused. */
fun showMessage(activity: Activity, message: String) {
    SimpleToast.showToast(activity.applicationContext, message, Toast.LENGTH_LONG)
}

/** The entries as a URL query, "key=value" joined by "&"; they are taken as already encoded. */
fun Map<String, String>.toQueryString(): String = entries.joinToString("&") { "${it.key}=${it.value}" }

/** The URL with [query] added to its query, if any, else as its query. */
fun String.addQuery(query: String): String = when {
    query.isEmpty() -> this
    !contains('?') -> "$this?$query"
    endsWith('?') || endsWith('&') -> this + query
    else -> "$this&$query"
}
