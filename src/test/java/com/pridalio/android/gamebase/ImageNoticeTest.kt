package com.pridalio.android.gamebase

import android.app.Activity
import android.content.Intent
import android.view.ViewGroup
import android.webkit.WebView
import com.pridalio.android.gamebase.base.GamebaseException
import com.pridalio.android.gamebase.imagenotice.ImageNoticeConfiguration
import gameserver.GameServer
import gameserver.GameServer.ImageNoticePage
import java.util.concurrent.CopyOnWriteArrayList
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import testutil.clientLoads
import testutil.idleMainUntil
import testutil.startGamebase
import testutil.stopGamebase
import util.ErrorChecker

@RunWith(RobolectricTestRunner::class)
class ImageNoticeTest {
    private val server = GameServer()

    /** What the close callback and the event callback heard. */
    private val closes = CopyOnWriteArrayList<GamebaseException?>()
    private val events = CopyOnWriteArrayList<String?>()

    @After
    fun tearDown() = stopGamebase(server)

    private fun request(activity: Activity, configuration: ImageNoticeConfiguration? = null) =
        ImageNoticeStaticWrapper.requestImageNoticeInfo(activity, configuration, { closes.add(it) }, { event, _ -> events.add(event) })

    /** The popup web view showing the page whose URL has [part], once its page started loading. */
    private fun page(activity: Activity, part: String): WebView {
        // Runs the main looper until the web view with id webview exists and its last loaded URL
        // contains part; then the client is told that this page started.
        idleMainUntil { activity.findViewById<WebView>(R.id.webview)?.let { shadowOf(it).lastLoadedUrl?.contains(part) } == true }
        return activity.findViewById<WebView>(R.id.webview)!!.also { shadowOf(it).webViewClient.onPageStarted(it, shadowOf(it).lastLoadedUrl, null) }
    }

    /** The page asks its web view to load [url], as a tap on it does. */
    private fun tap(webView: WebView, url: String) = assertTrue(webView.clientLoads(url))

    /** Waits until the notice closed [count] times and nothing of it is left over the activity. */
    private fun closed(activity: Activity, count: Int) =
        idleMainUntil { closes.size == count && activity.findViewById<ViewGroup>(android.R.id.content)!!.childCount == 0 }

    @Test
    fun popupNoticesShowOnePageAfterTheOtherAndClosingTheLastCallsBackOnce() {
        server.imageNoticePages += listOf(ImageNoticePage(1, "/event?id=1"), ImageNoticePage(2, "/event?id=2"))
        val activity = startGamebase(server)
        request(activity)
        val first = page(activity, "id=1")
        assertEquals(server.url.replaceFirst("ws", "http").replace("/ws", "/imagenotice/event?id=1&orientation=portrait"),
            shadowOf(first).lastLoadedUrl)
        tap(first, "gamebase://dismiss")
        // Dismissing the first popup brings up the second, and only dismissing the last one calls
        // back, once, with no error.
        tap(page(activity, "id=2"), "gamebase://dismiss")
        closed(activity, 1)
        assertEquals(listOf(null), closes)
    }

    @Test
    fun aRollingNoticeIsOneViewOfThePagesWhoseClicksAndCloseReachTheGame() {
        server.imageNoticeType = "ROLLING"
        server.imageNoticePages += listOf(ImageNoticePage(1, "/a?id=1"), ImageNoticePage(2, "/b?id=2", "mygame://reward?item=7"))
        val activity = startGamebase(server)
        // Auto close by custom scheme is turned off, so the click below hands the scheme to the
        // game and leaves the notice open.
        request(activity, ImageNoticeConfiguration.newBuilder().enableAutoCloseByCustomScheme(false).build())
        val view = page(activity, "/imagenotice/rolling?rollingImageNoticeId=1&orientation=portrait")
        // In a rolling notice the click names the page by id, and the scheme of page 2 reaches the
        // event callback.
        tap(view, "gamebase://imagenotice?action=click&id=2")
        assertEquals(listOf("mygame://reward?item=7"), events)
        assertTrue(closes.isEmpty())
        tap(view, "gamebase://dismiss")
        closed(activity, 1)
        assertEquals(listOf(null), closes)
    }

    @Test
    fun aPageHiddenForTodayIsNotShownUntilTheNextDay() {
        server.imageNoticePages += ImageNoticePage(3, "/event?id=3")
        val activity = startGamebase(server)
        // The server's "next day" begins a few seconds from now.
        server.imageNoticeNextPopupTime = System.currentTimeMillis() + 5000
        request(activity)
        // nevershowtoday hides the page on the server until imageNoticeNextPopupTime, so the
        // request right after this one closes without showing anything.
        tap(page(activity, "id=3"), "gamebase://imagenotice?action=nevershowtoday")
        closed(activity, 1)

        request(activity)
        closed(activity, 2)
        assertEquals(listOf(null, null), closes)

        // Sleeps until that time has passed, after which the same page is shown again.
        Thread.sleep(maxOf(0, server.imageNoticeNextPopupTime!! - System.currentTimeMillis()))
        request(activity)
        tap(page(activity, "id=3"), "gamebase://dismiss")
        closed(activity, 3)
    }

    @Test
    fun aClickOpensTheBrowserOrHandsTheCustomSchemeToTheGameWhichClosesTheNotice() {
        server.imageNoticePages += listOf(ImageNoticePage(1, "/a?id=1", "https://example.com/event"),
            ImageNoticePage(2, "/b?id=2", "mygame://reward?item=7"))
        val activity = startGamebase(server)
        request(activity)
        val first = page(activity, "id=1")
        tap(first, "gamebase://imagenotice?action=click")
        // An https click starts an ACTION_VIEW activity for the page's link and keeps the notice
        // open.
        val browser = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, browser.action)
        assertEquals("https://example.com/event", browser.dataString)
        assertTrue(closes.isEmpty())

        tap(first, "gamebase://dismiss")
        // With no configuration given, a custom-scheme click goes to the event callback and also
        // closes the notice with a success result.
        tap(page(activity, "id=2"), "gamebase://imagenotice?action=click")
        closed(activity, 1)
        assertEquals(listOf("mygame://reward?item=7"), events)
        assertTrue(ErrorChecker.isSuccess(closes.single()))
    }

    @Test
    fun aCustomSchemeClosesItsOwnNoticeAfterARequestMadeLaterEndedAtOnce() {
        server.imageNoticePages += ImageNoticePage(3, "/event?id=3")
        val activity = startGamebase(server)
        request(activity)
        tap(page(activity, "id=3"), "gamebase://imagenotice?action=nevershowtoday")
        closed(activity, 1)
        server.imageNoticePages += ImageNoticePage(4, "/event?id=4", "mygame://reward")
        request(activity)
        val shown = page(activity, "id=4")
        // The next request has only the page hidden for today.
        server.imageNoticePages.removeIf { it.id == 4L }
        request(activity)
        // This request has nothing to show and calls back at once while page 4 is still on screen.
        idleMainUntil { closes.size == 2 }

        // The click then closes the earlier notice, which still gets its own callback, with code 0
        // as the third entry.
        tap(shown, "gamebase://imagenotice?action=click")
        closed(activity, 3)
        assertEquals(listOf(null, null, 0), closes.map { it?.code })
    }

    @Test
    fun withoutNoticesTheCallbackComesAtOnceAndNothingShows() {
        val activity = startGamebase(server)
        request(activity)
        closed(activity, 1)
        assertEquals(listOf(null), closes)
        // The server was asked for notices even though none came back to show.
        assertTrue(server.received.any { it.getJSONObject("header").getString("apiId") == "getImageNotices" })
    }

    @Test
    fun closeImageNoticesClosesTheShownNoticeAndCallsBackOnce() {
        server.imageNoticeType = "ROLLING"
        server.imageNoticePages += ImageNoticePage(1, "/a?id=1")
        val activity = startGamebase(server)
        request(activity)
        page(activity, "rolling")
        // Closing from outside ends the shown rolling notice with the same single null callback
        // that a dismiss gives.
        ImageNoticeStaticWrapper.closeImageNotices(activity)
        closed(activity, 1)
        assertEquals(listOf(null), closes)
    }

    @Test
    fun aPageThatDoesNotLoadInTimeClosesTheNoticeWithTheTimeoutErrorAndShowsNoMorePages() {
        server.imageNoticePages += listOf(ImageNoticePage(1, "/event?id=1"), ImageNoticePage(2, "/event?id=2"))
        val activity = startGamebase(server)
        // page is never called here, so no page is reported as started within the 200 ms timeout,
        // and the notice closes with 6901.
        request(activity, ImageNoticeConfiguration.newBuilder().setTimeout(200).build())
        closed(activity, 1)
        assertEquals(listOf(6901), closes.map { it?.code })
    }

    @Test
    fun requestErrorsReachTheCallbackAndShowNothing() {
        // Called on a bare activity before the start, with no event callback, this first request
        // answers code 1.
        ImageNoticeStaticWrapper.requestImageNoticeInfo(Robolectric.buildActivity(Activity::class.java).setup().get(), null, { closes.add(it) }, null)
        val activity = startGamebase(server)
        server.imageNoticePages += ImageNoticePage(1, "/event?id=1")
        // A BANNER type answers 8003, and a failure set on the server answers its own code 404,
        // with the server's message appended to "getImageNotices failed: ".
        server.imageNoticeType = "BANNER"
        request(activity)
        closed(activity, 2)
        server.imageNoticeFailure = GameServer.Failure(404, "No notices for this app.")
        request(activity)
        closed(activity, 3)
        assertEquals(listOf(1, 8003, 404), closes.map { it?.code })
        assertEquals("getImageNotices failed: No notices for this app.", closes.last()?.message)
    }
}
