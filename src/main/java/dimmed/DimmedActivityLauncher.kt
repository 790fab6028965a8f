/*
 * Shows a target activity behind a dimmed overlay by launching GamebaseDimmedActivity with intent
 * extras that carry the target class, the overlay color, the request code and the parent's system
 * UI visibility. The launch runs on the UI thread with a scene-transition animation. The caller's
 * own requestCode travels only as an extra, so the launching activity's result arrives under 141.
 */
package dimmed

import android.app.Activity
import android.app.ActivityOptions
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import com.pridalio.android.gamebase.base.activity.GamebaseDimmedActivity

object DimmedActivityLauncher {
    const val KEEP_ACTIVITY_ALIVE_EXTRA = "keepActivityAlive"
    const val PARENT_UI_VISIBILITY_EXTRA = "parentActivitySystemUiVisibility"

    fun startActivityForResultWithDimmed(
        activity: Activity,
        targetActivity: Class<*>,
        color: Int = Color.parseColor("#80000000"),
        bundle: Bundle?,
        requestCode: Int
    ) {
        val intent = Intent(activity, GamebaseDimmedActivity::class.java).apply {
            // Passes the parent's current system UI flags so the overlay can match them.
            putExtra(PARENT_UI_VISIBILITY_EXTRA, activity.window.decorView.systemUiVisibility)
            putExtra("activityAfterDimmed", targetActivity)
            putExtra("dimmedColor", color)
            putExtra("requestCodeAfterDimmed", requestCode)
            // The caller's bundle is merged last, so any of its keys that match the fixed extras
            // overwrite them.
            bundle?.let { putExtras(it) }
        }

        // runOnUiThread runs the block at once on the UI thread and otherwise posts it there.
        activity.runOnUiThread {
            startActivityWithTransition(activity, intent)
        }
    }

    private fun startActivityWithTransition(activity: Activity, intent: Intent) {
        // The fixed request code 141 is what the calling activity sees in onActivityResult for
        // this launch.
        activity.startActivityForResult(
            intent,
            141,
            ActivityOptions.makeSceneTransitionAnimation(activity).toBundle()
        )
    }
}
