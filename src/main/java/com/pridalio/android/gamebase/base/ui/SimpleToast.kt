/*
 * Shows a toast through the util runOnUiThread helper rather than an Activity's, so only a Context
 * and a Toast duration are needed.
 */
package com.pridalio.android.gamebase.base.ui

import android.content.Context
import android.widget.Toast
import com.pridalio.android.gamebase.util.runOnUiThread

/** Shows a toast on the main thread. */
object SimpleToast {
    @JvmStatic
    fun showToast(context: Context, message: String, duration: Int) {
        runOnUiThread { Toast.makeText(context, message, duration).show() }
    }
}
