package imagenotice

import android.app.Activity
import android.content.res.Configuration

/** Sizes and orientation as the image notice views and their pages take them. */
object ImageNoticeViewUtil {
    /** The page's "orientation" parameter for a configuration's orientation. */
    fun orientationToString(orientation: Int): String =
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) "landscape" else "portrait"

    fun dpToPx(activity: Activity, dp: Int): Float = dp * activity.resources.displayMetrics.density
}
