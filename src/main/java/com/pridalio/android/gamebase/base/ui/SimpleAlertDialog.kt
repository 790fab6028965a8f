package com.pridalio.android.gamebase.base.ui

import android.app.Activity
import android.app.AlertDialog
import android.content.DialogInterface

/**
 * Shows an alert with a title, a message and a positive and a negative button, on the activity's
 * main thread; nothing is shown for an activity that is finishing.
 */
object SimpleAlertDialog {
    @JvmStatic
    fun show(
        activity: Activity,
        themeResId: Int,
        title: String,
        message: String,
        positiveText: String,
        positiveListener: DialogInterface.OnClickListener,
        negativeText: String,
        negativeListener: DialogInterface.OnClickListener,
        cancelListener: DialogInterface.OnCancelListener?,
        cancelable: Boolean
    ) {
        activity.runOnUiThread {
            if (activity.isFinishing) return@runOnUiThread
            AlertDialog.Builder(activity, themeResId)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(positiveText, positiveListener)
                .setNegativeButton(negativeText, negativeListener)
                .setOnCancelListener(cancelListener)
                .setCancelable(cancelable)
                .show()
        }
    }

    /** The same alert in the activity's own dialog theme, with no cancel listener. */
    @JvmStatic
    fun show(
        activity: Activity,
        title: String,
        message: String,
        positiveText: String,
        positiveListener: DialogInterface.OnClickListener,
        negativeText: String,
        negativeListener: DialogInterface.OnClickListener,
        cancelable: Boolean
    ) = show(activity, 0, title, message, positiveText, positiveListener, negativeText, negativeListener, null, cancelable)
}
