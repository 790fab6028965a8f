package com.pridalio.android.gamebase.webview

import android.app.Activity
import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.net.Uri
import android.os.Looper
import android.os.Parcel
import android.provider.MediaStore
import android.view.View
import android.view.ViewGroup
import android.webkit.SslErrorHandler
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebSettings
import android.webkit.WebView
import android.widget.TextView
import app.util2.AppScope
import com.pridalio.android.gamebase.Gamebase
import com.pridalio.android.gamebase.GamebaseCallback
import com.pridalio.android.gamebase.GamebaseWebSocket
import com.pridalio.android.gamebase.GamebaseWebViewConfiguration
import com.pridalio.android.gamebase.R
import com.pridalio.android.gamebase.WebViewStaticWrapper
import com.pridalio.android.gamebase.base.GamebaseException
import gameserver.GameServer
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import stabilitylogger.ReportLoggerFactory
import testutil.clientLoads
import testutil.pageRequest
import testutil.idleMainUntil
import testutil.resetGamebase
import testutil.startGamebase

@RunWith(RobolectricTestRunner::class)
class WebViewTest {
    private val server = GameServer()
    private val url = "https://example.com/notice"
    /**
     * Every popup test shows the page with this style.
     */
    private val popupStyle = GamebaseWebViewConfiguration.newBuilder().setStyle(GamebaseWebViewConfiguration.STYLE_POPUP).build()

    /** Each close the web view calls back with. */
    private val closes = mutableListOf<GamebaseException?>()
    /**
     * Closes are counted across both popups in a test, so a count check also shows a page closed
     * only once.
     */
    private val onClose = GamebaseCallback { closes.add(it) }

    @After
    fun tearDown() {
        // Everything the tests start is torn down here so the next test begins empty.
        AppScope.reset()
        resetGamebase()
        GamebaseWebSocket.getInstance().disconnect()
        server.close()
    }

    /** A game's activity that hands its results on, as the game does. */
    class GameActivity : Activity() {
        override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
            Gamebase.onActivityResult(requestCode, resultCode, data)
        }
    }

    /**
     * The wrapper's data callback takes two arguments; this adapts a one-argument callback and
     * keeps null as "no callback".
     */
    private fun showPopup(activity: Activity, schemeList: List<String>? = null, dataCallback: ((String?) -> Unit)? = null,
                          popupConfiguration: WebViewPopupConfiguration? = null) {
        WebViewStaticWrapper.showWebView(activity, url, popupStyle, popupConfiguration, BackPressAction.GO_BACK_OR_CLOSE, onClose,
            schemeList, dataCallback?.let { callback -> { data, _ -> callback(data) } })
    }

    /** The web view the popup put over the activity, once its page started loading. */
    private fun shownWebView(activity: Activity): WebView {
        // Robolectric only records the requested URL, so the page start is reported to the client
        // by hand.
        idleMainUntil { activity.findViewById<WebView>(R.id.webview)?.let { shadowOf(it).lastLoadedUrl } != null }
        return activity.findViewById<WebView>(R.id.webview)!!.also {
            shadowOf(it).webViewClient.onPageStarted(it, shadowOf(it).lastLoadedUrl, null)
        }
    }

    /**
     * Closes are delivered through the main looper, so this runs it until count of them have
     * arrived.
     */
    private fun closed(count: Int) = idleMainUntil { closes.size == count }

    @Test
    fun popupShowsThePageOverTheActivityAndClosesOnceByItsButtonOrCloseWebView() {
        val activity = startGamebase(server)
        showPopup(activity)
        val webView = shownWebView(activity)
        assertEquals(url, shadowOf(webView).lastLoadedUrl)

        activity.findViewById<View>(R.id.close_button)!!.performClick()
        closed(1)
        idleMainUntil { activity.findViewById<View>(R.id.webview) == null }
        // Closing also destroys the WebView, not just removing it.
        assertTrue(shadowOf(webView).wasDestroyCalled())

        showPopup(activity)
        shownWebView(activity)
        WebViewStaticWrapper.closeWebView(activity)
        closed(2)
        idleMainUntil { activity.findViewById<View>(R.id.webview) == null }
        // Two popups, two closes, neither with an error.
        assertEquals(listOf(null, null), closes)
    }

    @Test
    fun fullScreenStartsWebViewActivityWithTheUrlAndTitleAndFinishingItCallsBack() {
        val activity = startGamebase(server)
        val configuration = GamebaseWebViewConfiguration.newBuilder().setTitle("Notice").build()
        // No style is set, so the page opens full screen in WebViewActivity instead of a popup.
        WebViewStaticWrapper.showWebView(activity, url, configuration, onClose)

        val started = shadowOf(activity).nextStartedActivity
        assertEquals(WebViewActivity::class.java.name, started.component?.className)
        // Across the process boundary, as the system hands the intent on.
        val parcel = Parcel.obtain().apply { started.writeToParcel(this, 0); setDataPosition(0) }
        val page = Robolectric.buildActivity(WebViewActivity::class.java, Intent.CREATOR.createFromParcel(parcel)).setup().get()
        val webView = shownWebView(page)
        assertEquals(url, shadowOf(webView).lastLoadedUrl)
        assertEquals("Notice", page.findViewById<TextView>(R.id.title_view)!!.text.toString())
        // The openbrowser protocol still works in the page activity, so the protocols travelled
        // with the intent.
        assertTrue("its protocols came along", shadowOf(webView).webViewClient
            .shouldOverrideUrlLoading(webView, pageRequest("gamebase://openbrowser?link=https%3A%2F%2Fexample.com")))

        page.findViewById<View>(R.id.close_button)!!.performClick()
        closed(1)
        // Closing the full-screen page finishes it with RESULT_OK, and one close with no error
        // follows.
        assertTrue(page.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(page).resultCode)
        assertNull(closes.single())
    }

    @Test
    fun aSchemeInTheListReachesTheDataCallbackAndARegisteredProtocolRuns() {
        val activity = startGamebase(server)
        val received = mutableListOf<String?>()
        showPopup(activity, listOf("gamebase://"), { received.add(it) })
        val webView = shownWebView(activity)
        // The URL starts with a listed scheme, so the client takes it over, sends it to the data
        // callback and closes the popup.
        assertTrue(shadowOf(webView).webViewClient.shouldOverrideUrlLoading(webView, pageRequest("gamebase://reward?item=7")))
        closed(1)
        assertEquals(listOf("gamebase://reward?item=7"), received)

        showPopup(activity)
        val next = shownWebView(activity)
        val client = shadowOf(next).webViewClient
        // This popup lists no schemes, so the built-in openbrowser protocol runs and opens the
        // decoded link with ACTION_VIEW.
        assertTrue(client.shouldOverrideUrlLoading(next, pageRequest("gamebase://openbrowser?link=https%3A%2F%2Fexample.com%2Fhelp")))
        val browser = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, browser.action)
        assertEquals("https://example.com/help", browser.dataString)
        assertFalse("an ordinary page loads", client.shouldOverrideUrlLoading(next, pageRequest("https://example.com/other")))
        // The only close is still the one from the first popup.
        assertEquals("the popup stays open", 1, closes.size)
    }

    @Test
    fun aPageGetsNoInsecureContentNoBadCertificateAndOpensOnlyWhatABrowserMay() {
        val activity = startGamebase(server)
        showPopup(activity)
        val webView = shownWebView(activity)
        // An https page may not load http content.
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, webView.settings.mixedContentMode)

        val answers = mutableListOf<String>()
        val handler = object : SslErrorHandler() {
            override fun proceed() { answers.add("proceed") }
            override fun cancel() { answers.add("cancel") }
        }
        // The certificate error opens a dialog, and its positive button leads to cancel, not
        // proceed.
        shadowOf(webView).webViewClient.onReceivedSslError(webView, handler, null)
        (ShadowAlertDialog.getLatestAlertDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf("cancel"), answers)

        // A URL of a non-web scheme is not loaded in the page but handed to another app, limited
        // to ones that accept browsable intents.
        assertTrue(webView.clientLoads("onestore://common/product/0000123456"))
        assertTrue(shadowOf(activity).nextStartedActivity.hasCategory(Intent.CATEGORY_BROWSABLE))
    }

    @Test
    fun openWebBrowserStartsTheBrowserAndRefusesAnEmptyUrl() {
        val activity = startGamebase(server)
        WebViewStaticWrapper.openWebBrowser(activity, "https://example.com/news")
        val browser = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, browser.action)
        assertEquals("https://example.com/news", browser.dataString)

        // An empty URL starts nothing, and the error is logged asynchronously with code 7001 and
        // the function name.
        WebViewStaticWrapper.openWebBrowser(activity, "")
        assertNull(shadowOf(activity).nextStartedActivity)
        val logger = ReportLoggerFactory.getInstance().getLogger("stability-app-key")!!
        idleMainUntil { logger.entries.any { it.fields["GBFunctionName"] == "WebViewController.openWebBrowser" } }
        assertEquals("7001", logger.entries.last { it.fields["GBFunctionName"] == "WebViewController.openWebBrowser" }.fields["GBErrorCode"])
    }

    @Test
    fun aFileInputOpensTheChooserAndTheChosenFileReachesThePageAfterThePopupItOpenedClosed() {
        startGamebase(server)
        // The game's own activity is used so the chooser's result travels through
        // Gamebase.onActivityResult.
        val game = Robolectric.buildActivity(GameActivity::class.java).setup().get()
        showPopup(game)
        val webView = shownWebView(game)
        // The page opens another popup over it, which its close button closes.
        val content = game.findViewById<ViewGroup>(android.R.id.content)!!
        // The showwebview protocol opens a second popup over the first in the same content view.
        assertTrue(webView.clientLoads("gamebase://showwebview?link=https%3A%2F%2Fexample.com%2Fevent"))
        idleMainUntil { content.childCount == 2 && content.getChildAt(1).findViewById<View>(R.id.close_button) != null }
        // Closing the inner popup leaves the first one in place as the only child.
        content.getChildAt(1).findViewById<View>(R.id.close_button)!!.performClick()
        idleMainUntil { content.childCount == 1 }
        var chosen: Array<Uri>? = null
        val input = object : WebChromeClient.FileChooserParams() {
            override fun getMode() = MODE_OPEN
            override fun getAcceptTypes() = arrayOf("image/*")
            override fun isCaptureEnabled() = false
            override fun getTitle(): CharSequence? = null
            override fun getFilenameHint(): String? = null
            override fun createIntent() = Intent(Intent.ACTION_GET_CONTENT).setType("image/*")
        }

        // The client takes the input and starts ACTION_OPEN_DOCUMENT with the accepted types as
        // MIME types, not the intent createIntent builds.
        assertTrue(shadowOf(webView).webChromeClient!!.onShowFileChooser(webView, ValueCallback { chosen = it }, input))
        val chooser = shadowOf(game).nextStartedActivityForResult
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, chooser.intent.action)
        assertArrayEquals(arrayOf("image/*"), chooser.intent.getStringArrayExtra(Intent.EXTRA_MIME_TYPES))

        val photo = Uri.parse("content://media/external/images/media/12")
        // The result reaches GameActivity, which passes it to Gamebase, which hands the URI to the
        // page's callback.
        shadowOf(game).receiveResult(chooser.intent, Activity.RESULT_OK, Intent().setData(photo))
        assertArrayEquals(arrayOf(photo), chosen)

        // Where the device has the photo picker, the same input opens it.
        shadowOf(game.packageManager).addResolveInfoForIntent(Intent(MediaStore.ACTION_PICK_IMAGES),
            ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "picker"; name = "Picker" } })
        assertTrue(shadowOf(webView).webChromeClient!!.onShowFileChooser(webView, ValueCallback { chosen = it }, input))
        val picker = shadowOf(game).nextStartedActivityForResult.intent
        assertEquals(listOf(MediaStore.ACTION_PICK_IMAGES, "image/*"), listOf(picker.action, picker.type))
        WebViewStaticWrapper.closeWebView(game)
        closed(1)
        // Closing the outer popup leaves the content view empty.
        idleMainUntil { content.childCount == 0 }
    }

    @Test
    fun showWebViewWithoutAUrlOrAnActivityAnswersItsError() {
        val activity = startGamebase(server)
        // Without a URL the close arrives at once with 7001, and without an activity with 3;
        // neither starts anything.
        WebViewStaticWrapper.showWebView(activity, null, popupStyle, onClose)
        WebViewStaticWrapper.showWebView(null, url, popupStyle, onClose)
        assertEquals(listOf(7001, 3), closes.map { it?.code })
        assertNull(shadowOf(activity).nextStartedActivity)
    }

    @Test
    fun touchOutsideClosesThroughTheControllerSoCloseWebViewThenClosesTheNextPage() {
        val activity = startGamebase(server)
        showPopup(activity, popupConfiguration = WebViewPopupConfiguration.newBuilder().setCloseOnTouchOutside(true).build())
        shownWebView(activity)
        (activity.findViewById<View>(R.id.popup_root)!!.parent as View).performClick()
        closed(1)

        // Since the outside touch closed through the controller, closeWebView now reaches this
        // full-screen page and finishes it.
        WebViewStaticWrapper.showWebView(activity, url, null, onClose)
        val page = Robolectric.buildActivity(WebViewActivity::class.java, shadowOf(activity).nextStartedActivity).setup()
        shownWebView(page.get())
        WebViewStaticWrapper.closeWebView(activity)
        assertTrue(page.get().isFinishing)
        // The finished page is driven to destroy, and its close is reported as the second one.
        page.pause().stop().destroy()
        closed(2)
    }

    @Test
    fun aPopupClosedBeforeTheLoadingDelayLeavesNoLoadingOverlay() {
        val activity = startGamebase(server)
        val content = activity.findViewById<ViewGroup>(android.R.id.content)!!
        showPopup(activity)
        shownWebView(activity)
        WebViewStaticWrapper.closeWebView(activity)
        closed(1)
        // Three seconds is past the loading overlay's delay, and nothing is added after the close.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        assertEquals(0, content.childCount)
    }

    @Test
    fun aPageThatFailsToLoadClosesThePopupWithItsErrorButAFailedResourceDoesNot() {
        val activity = startGamebase(server)
        showPopup(activity)
        val webView = shownWebView(activity)
        val client = shadowOf(webView).webViewClient
        @Suppress("DEPRECATION")
        client.onReceivedError(webView, -2, "host lookup failed", "https://example.com/logo.png")
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(closes.isEmpty())

        @Suppress("DEPRECATION")
        client.onReceivedError(webView, -2, "host lookup failed", url)
        closed(1)
        assertEquals(7003, closes.single()?.code)
        assertEquals(-2, (closes.single()?.cause as GamebaseException).code)
    }

    @Test
    fun backGoesBackThenClosesOrIsIgnoredAsAsked() {
        val activity = startGamebase(server)
        showPopup(activity)
        val webView = shownWebView(activity)
        // Two history entries mean the first back press can go back instead of closing.
        shadowOf(webView).pushEntryToHistory("https://example.com/first")
        shadowOf(webView).pushEntryToHistory(url)
        activity.findViewById<View>(R.id.back_button)!!.performClick()
        idleMainUntil { shadowOf(webView).goBackInvocations == 1 }
        assertTrue(closes.isEmpty())
        // With no earlier page left, this back press closes the popup.
        activity.findViewById<View>(R.id.back_button)!!.performClick()
        closed(1)

        // With IGNORE, the back button neither goes back nor closes, and the popup stays.
        WebViewStaticWrapper.showWebView(activity, url, popupStyle, null, BackPressAction.IGNORE, onClose, null, null)
        shownWebView(activity)
        activity.findViewById<View>(R.id.back_button)!!.performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(1, closes.size)
        assertNotNull(activity.findViewById<View>(R.id.webview))
    }
}
