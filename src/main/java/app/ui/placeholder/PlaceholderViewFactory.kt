/*
 * Supplies the loading spinner for LoadingOverlay and picks the view type from the device's memory
 * state: an ImageView with an animation drawable background on roomier devices, otherwise an
 * indeterminate ProgressBar.
 */
package app.ui.placeholder

import android.app.Activity
import android.app.ActivityManager
import android.content.Context
import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar
import app.loading.LoadingOverlay
import com.pridalio.android.gamebase.R

class PlaceholderViewFactory : LoadingOverlay() {
    private fun isHighMemoryDevice(context: Context): Boolean {
        val memoryInfo = ActivityManager.MemoryInfo()
        (context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager).run {
            getMemoryInfo(memoryInfo)
            // memoryClass is the per-app heap limit in megabytes. A 64 MB device, or any device
            // now flagged low on memory, gets the ProgressBar.
            return memoryClass > 64 && !memoryInfo.lowMemory
        }
    }

    override fun createSpinner(activity: Activity): View {
        return if (isHighMemoryDevice(activity)) {
            ImageView(activity).apply {
                setBackgroundResource(R.drawable.gamebase_member_webview_login_loading_animation)
            }
        } else {
            ProgressBar(activity).apply {
                isIndeterminate = true
            }
        }
    }
}
