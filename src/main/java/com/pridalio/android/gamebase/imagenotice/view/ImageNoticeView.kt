package com.pridalio.android.gamebase.imagenotice.view

import com.pridalio.android.gamebase.base.GamebaseError
import com.pridalio.android.gamebase.base.GamebaseException
import com.pridalio.android.gamebase.imagenotice.data.ImageNoticeType
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeout

/**
 * The base interface class that should be extended when a specific feature or service of Gamebase needs to display a UI on a separate screen.
 *
 */
interface ImageNoticeView {
    /**
     * Type of UI to display on the screen
     *
     */
    val noticeType: ImageNoticeType

    /**
     * Shows the UI on the screen
     *
     */
    fun show()

    /**
     * Initialization
     *
     */
    fun reset()

    /**
     * A timeout task is generated for WebView loading.
     *
     * @param timeoutMs Timeout time
     * @param domain Error domain
     * @param onException Callback when a timeout or an error occurs
     */
    fun createWebViewTimeoutJob(timeoutMs: Long, domain: String, onException: (GamebaseException) -> Unit): Job {
        // Starts lazily, so the countdown begins only once the caller calls start() or join() on
        // the returned Job. The callback runs on a Default dispatcher thread.
        return CoroutineScope(Dispatchers.Default).launch(start = CoroutineStart.LAZY) {
            // TimeoutCancellationException is a CancellationException, so it must be caught first,
            // or a timeout would be swallowed silently.
            try {
                withTimeout(timeoutMs) {
                    // Waits past the timeout so that withTimeout fires
                    if (isActive) {
                        // With timeoutMs of 5000 this delays 10000, so the timeout at 5000 always
                        // wins.
                        delay(timeoutMs * 2)
                    }
                }
            } catch (e: TimeoutCancellationException) {
                // Image notice timeout
                onException(GamebaseError.newError(domain, 6901, e))
            } catch (e: CancellationException) {
                // Removing a timeout job
            } catch (e: Exception) {
                // Unknown UI error
                onException(GamebaseError.newError(domain, 6999, e))
            }
        }
    }
}
