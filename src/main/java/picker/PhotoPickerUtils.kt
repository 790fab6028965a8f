package picker

import android.app.Activity
import android.content.Intent

/** Whether the system photo picker can be opened on this device. */
object PhotoPickerUtils {
    private const val ACTION_PICK_IMAGES = "android.provider.action.PICK_IMAGES"

    @JvmStatic
    fun isAvailable(activity: Activity): Boolean =
        Intent(ACTION_PICK_IMAGES).resolveActivity(activity.packageManager) != null
}
