/*
 * Shows a centred animated spinner over an activity's content after an optional delay, optionally
 * dimming the content and swallowing touches. show and showWithOptions both lead to showWithDelay,
 * which builds the views at once and posts their attachment to the main looper. dismiss cancels
 * that pending post and posts the removal. container, spinner, spinnerAnimation and pendingAdd
 * carry state from show to dismiss, so each instance tracks only its latest overlay.
 */
package app.loading

import display.dpToPixelSize
import android.annotation.SuppressLint
import android.app.Activity
import android.graphics.Color
import android.graphics.drawable.AnimationDrawable
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.ViewManager
import android.widget.FrameLayout
import android.widget.ImageView
import com.pridalio.android.gamebase.R

open class LoadingOverlay {
    /**
     * Set only once the overlay has been added; while it is still null, removeOverlay skips
     * stopping the animation.
     */
    private var spinnerAnimation: AnimationDrawable? = null
    private var spinner: View? = null
    private var container: FrameLayout? = null
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Holds the delayed add, so that dismiss can cancel it.
     */
    private var pendingAdd: Runnable? = null

    /**
     * Subclasses may supply another view, but its background must be an AnimationDrawable or null,
     * because addOverlay casts it to that type.
     */
    open fun createSpinner(activity: Activity): View = ImageView(activity).apply {
        setBackgroundResource(spinnerResId)
    }

    private val spinnerResId: Int
        get() = R.drawable.gamebase_member_webview_login_loading_animation

    /**
     * Removal is posted to the main looper, so dismiss may be called from any thread. An overlay
     * still waiting for its delay is not added.
     */
    fun dismiss() {
        pendingAdd?.let { mainHandler.removeCallbacks(it) }
        // Removal runs even when nothing was attached; every step then does nothing, since the
        // container has no parent.
        mainHandler.post {
            removeOverlay(this)
        }
    }

    fun show(activity: Activity) {
        showWithOptions(activity, false, false)
    }

    fun showWithOptions(activity: Activity, disableUserInteraction: Boolean, useDimmedBackground: Boolean) {
        showWithDelay(activity, disableUserInteraction, useDimmedBackground, 0)
    }

    @SuppressLint("ClickableViewAccessibility")
    fun showWithDelay(activity: Activity, disableUserInteraction: Boolean, useDimmedBackground: Boolean, delayMillis: Long) {
        // Each call replaces the views left by any earlier call.
        container = FrameLayout(activity)
        spinner = createSpinner(activity)
        // The runnable reads container and spinner from the overlay when it runs, not when it is
        // posted. A delay of 0 still defers the add to a later pass of the main loop.
        pendingAdd = Runnable {
            addOverlay(activity, this, useDimmedBackground, disableUserInteraction)
        }.also { mainHandler.postDelayed(it, delayMillis) }
    }

    companion object {
        private fun addOverlay(activity: Activity, loadingOverlay: LoadingOverlay, dimmedBackground: Boolean, isBlockingOverlay: Boolean) {
            // The container covers the whole content area.
            activity.addContentView(loadingOverlay.container, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
            // The dim colour is black with alpha 0x50 (80 of 255, about 31% opaque); 0 leaves the
            // container fully transparent.
            loadingOverlay.container?.setBackgroundColor(if (dimmedBackground) Color.parseColor("#50000000") else 0)
            if (isBlockingOverlay) {
                // Consuming every touch keeps taps from reaching the views underneath.
                loadingOverlay.container?.setOnTouchListener(object : View.OnTouchListener {
                    override fun onTouch(view: View?, motionEvent: MotionEvent?): Boolean = true
                })
            }
            val spinnerSize = dpToPixelSize(35, activity)
            // The spinner is 35dp square, in the centre.
            loadingOverlay.container?.addView(loadingOverlay.spinner, FrameLayout.LayoutParams(spinnerSize, spinnerSize, Gravity.CENTER))
            // The animation comes from the background that createSpinner set; a null background
            // means there is no animation to start.
            loadingOverlay.spinnerAnimation = loadingOverlay.spinner?.background as AnimationDrawable?
            loadingOverlay.spinnerAnimation?.start()
        }

        private fun removeOverlay(loadingOverlay: LoadingOverlay) {
            // Tear-down order: stop the animation, hide the container, detach the spinner, then
            // detach the container from its parent.
            loadingOverlay.spinnerAnimation?.stop()
            loadingOverlay.container?.visibility = View.INVISIBLE
            loadingOverlay.container?.removeView(loadingOverlay.spinner)
            loadingOverlay.container?.let { container ->
                (container.parent as ViewManager?)?.removeView(container)
            }
        }
    }
}
