package example

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import testutil.idleMainUntil

/** Runs the example activity under Robolectric: mvn -B test -Dtest=ExampleRun */
@RunWith(RobolectricTestRunner::class)
class ExampleRun {
    @Test
    fun run() {
        val activity = Robolectric.buildActivity(ExampleActivity::class.java).setup().get()
        idleMainUntil(30000) { activity.finished }
    }
}
