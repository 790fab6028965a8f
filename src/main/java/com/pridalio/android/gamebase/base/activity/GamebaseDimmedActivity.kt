/*
 * Shows a dimmed full-screen layer, launches the activity class named in its extras on top of it,
 * and passes that activity's result back to its own caller. onCreate sets up fade transitions,
 * adds any system UI visibility flags and background colour from the extras, then starts the
 * target class with all extras forwarded. onActivityResult either finishes or starts the same
 * class again when the result carries keepActivityAlive. Without extras, or without both routing
 * keys, the activity finishes at once.
 */
package com.pridalio.android.gamebase.base.activity

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.transition.Fade
import android.view.ViewGroup
import android.view.Window
import com.pridalio.android.gamebase.R
import com.pridalio.android.gamebase.base.log.Logger

class GamebaseDimmedActivity : Activity() {
    /**
     * Request code of the child activity now running. It stays -1 until a child is started, so no
     * earlier result can match it.
     */
    private var pendingRequestCode = -1

    override fun onCreate(savedInstanceState: Bundle?) {
        // Window features must be requested before content is set, so this runs ahead of
        // super.onCreate and setContentView.
        window.let {
            it.requestFeature(Window.FEATURE_CONTENT_TRANSITIONS)
            it.enterTransition = Fade()
            it.exitTransition = Fade()
        }

        Logger.d("GamebaseDimmedActivity", "GamebaseDimmedActivity.onCreate()")

        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_dimmed_fullscreen)

        val bundle = intent.extras
        if (bundle == null) {
            finish()
            return
        }

        if (bundle.containsKey("parentActivitySystemUiVisibility")) {
            try {
                // A value that is not an Int is dropped by the empty catch. The flags are added to
                // the current visibility flags.
                val sysUiVisibilityAddedFlag = bundle.get("parentActivitySystemUiVisibility") as Int
                window.decorView.apply {
                    systemUiVisibility = systemUiVisibility or sysUiVisibilityAddedFlag
                }
            } catch (e: Exception) {
            }
        }

        if (bundle.containsKey("dimmedColor")) {
            findViewById<ViewGroup?>(R.id.activity_dimmed_fullscreen)?.let {
                val color = bundle.get("dimmedColor") as Int
                it.setBackgroundColor(color)
            }
        }

        if (bundle.containsKey("activityAfterDimmed") && bundle.containsKey("requestCodeAfterDimmed")) {
            pendingRequestCode = bundle.getInt("requestCodeAfterDimmed")
            val newActivityClass = bundle.get("activityAfterDimmed") as Class<*>
            val intent = Intent(this, newActivityClass)
            // The whole bundle, routing keys included, goes to the child, so the child can read
            // the same dimming and request-code extras.
            intent.putExtras(bundle)
            startActivityForResult(intent, pendingRequestCode)
        } else {
            finish()
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Results that arrive with any other request code are ignored, and the activity stays
        // open.
        if (requestCode == pendingRequestCode) {
            // The child's result code and data become this activity's result, which the original
            // caller receives on finish.
            setResult(resultCode, data)

            val keepActivityAlive = data?.getBooleanExtra("keepActivityAlive", false) ?: false
            if (keepActivityAlive) {
                // A relaunch reads the routing keys from this activity's original intent. A
                // missing request code defaults to 0 here, not -1.
                pendingRequestCode = intent.getIntExtra("requestCodeAfterDimmed", 0)
                val newActivityClass = intent.extras?.get("activityAfterDimmed") as Class<*>

                val newIntent = Intent(this, newActivityClass)
                intent.extras?.let {
                    newIntent.putExtras(it)
                }
                // The result extras are added after the original extras, so a key present in both
                // takes the child's value.
                data?.extras?.let {
                    newIntent.putExtras(it)
                }
                startActivityForResult(newIntent, pendingRequestCode)
            } else {
                finish()
            }
        }
    }
}
