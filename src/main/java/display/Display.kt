package display

import android.app.Activity
import android.content.Context
import android.graphics.Point
import android.util.TypedValue
import kotlin.math.roundToInt

/** The size in pixels of [dp] density-independent pixels on this display. */
fun dpToPixelSize(dp: Int, context: Context): Int =
    TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp.toFloat(), context.resources.displayMetrics).roundToInt()

object ScreenUtils {
    /** The width (x) and height (y) of the activity's display in pixels. */
    @JvmStatic
    fun getScreenSize(activity: Activity): Point =
        activity.resources.displayMetrics.let { Point(it.widthPixels, it.heightPixels) }

    /** The density-independent pixels that [px] pixels make on this display. */
    @JvmStatic
    fun toDp(px: Float, context: Context): Int = (px / context.resources.displayMetrics.density).roundToInt()
}
