/*
 * Runs the dimmed launch under Robolectric: the launcher starts GamebaseDimmedActivity, which
 * shows the given colour, starts the target for result and hands its result back to the host.
 * Robolectric starts no activity by itself, so each step takes the next started intent from a
 * shadow and builds or feeds the next activity by hand. Two tests build the dimmed activity from a
 * hand-made intent alone.
 */
package dimmed

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.ViewGroup
import android.graphics.drawable.ColorDrawable
import com.pridalio.android.gamebase.R
import com.pridalio.android.gamebase.base.activity.GamebaseDimmedActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class DimmedActivityLauncherTest {
    /**
     * Keeps the last result delivered to it, so the test can read what came back through the
     * dimmed activity.
     */
    class HostActivity : Activity() {
        var result: Triple<Int, Int, Intent?>? = null
        override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
            result = Triple(requestCode, resultCode, data)
        }
    }

    class TargetActivity : Activity()

    @Test
    fun dimmedActivityStartsTheTargetAndPassesItsResultBack() {
        val host = Robolectric.buildActivity(HostActivity::class.java).setup().get()
        val bundle = Bundle().apply { putString("question", "q") }

        DimmedActivityLauncher.startActivityForResultWithDimmed(
            host, TargetActivity::class.java, color = 0x40FF0000, bundle = bundle, requestCode = 7
        )

        val dimmedStart = shadowOf(host).nextStartedActivityForResult
        assertEquals(GamebaseDimmedActivity::class.java.name, dimmedStart.intent.component?.className)
        /**
         * The launcher starts the dimmed activity with its own request code, 141, not the caller's
         * 7; the caller's 7 is checked on the target's start below.
         */
        assertEquals(141, dimmedStart.requestCode)

        val dimmed = Robolectric.buildActivity(GamebaseDimmedActivity::class.java, dimmedStart.intent).setup().get()
        val background = dimmed.findViewById<ViewGroup>(R.id.activity_dimmed_fullscreen)!!.background
        assertEquals(0x40FF0000, (background as ColorDrawable).color)

        val targetStart = shadowOf(dimmed).nextStartedActivityForResult
        assertEquals(TargetActivity::class.java.name, targetStart.intent.component?.className)
        assertEquals(7, targetStart.requestCode)
        assertEquals("q", targetStart.intent.getStringExtra("question"))

        /**
         * Giving RESULT_OK to the dimmed activity must make it finish with that same code and
         * data, which the next lines then pass on to the host.
         */
        shadowOf(dimmed).receiveResult(targetStart.intent, Activity.RESULT_OK, Intent().putExtra("answer", "a"))
        assertTrue(dimmed.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(dimmed).resultCode)

        shadowOf(host).receiveResult(dimmedStart.intent, shadowOf(dimmed).resultCode, shadowOf(dimmed).resultIntent)
        val (requestCode, resultCode, data) = host.result!!
        assertEquals(141, requestCode)
        assertEquals(Activity.RESULT_OK, resultCode)
        assertEquals("a", data?.getStringExtra("answer"))
    }

    @Test
    fun childAskingToBeKeptAliveIsStartedAgain() {
        val intent = Intent().putExtra("activityAfterDimmed", TargetActivity::class.java).putExtra("requestCodeAfterDimmed", 3)
        val dimmed = Robolectric.buildActivity(GamebaseDimmedActivity::class.java, intent).setup().get()
        val first = shadowOf(dimmed).nextStartedActivityForResult

        // A result carrying KEEP_ACTIVITY_ALIVE_EXTRA makes the dimmed activity start the target
        // again, with the same request code 3 and the result's other extras (here step 2), instead
        // of finishing.
        shadowOf(dimmed).receiveResult(first.intent, Activity.RESULT_OK, Intent().putExtra(DimmedActivityLauncher.KEEP_ACTIVITY_ALIVE_EXTRA, true).putExtra("step", 2))

        val again = shadowOf(dimmed).nextStartedActivityForResult
        assertEquals(TargetActivity::class.java.name, again.intent.component?.className)
        assertEquals(3, again.requestCode)
        assertEquals(2, again.intent.getIntExtra("step", 0))
        assertTrue(!dimmed.isFinishing)
    }

    @Test
    fun withoutTargetTheDimmedActivityCloses() {
        // The intent has a colour but no activityAfterDimmed extra, so the dimmed activity
        // finishes during setup.
        val dimmed = Robolectric.buildActivity(GamebaseDimmedActivity::class.java, Intent().putExtra("dimmedColor", 0)).setup().get()
        assertTrue(dimmed.isFinishing)
    }
}
