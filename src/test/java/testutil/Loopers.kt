package testutil

import android.os.Looper
import org.junit.Assert.fail
import org.robolectric.Shadows.shadowOf

/**
 * Runs the main looper (paused under Robolectric) until [condition] holds, so that work posted to
 * Dispatchers.Main from other threads gets to run.
 */
fun idleMainUntil(timeoutMs: Long = 5000, condition: () -> Boolean) {
    val deadline = System.currentTimeMillis() + timeoutMs
    while (!condition()) {
        if (System.currentTimeMillis() > deadline) fail("condition not reached in $timeoutMs ms")
        shadowOf(Looper.getMainLooper()).idle()
        // Yielding, not sleeping, keeps the main thread RUNNABLE, which the library's
        // runOnUiThread checks before it posts to the main looper.
        Thread.yield()
    }
}
