/*
 * Shows a non-dismissable ban alert with a detail button and a close button. The detail button
 * opens BanDetailPage; when that page closes, the popup is shown again with the same listener, so
 * the user keeps coming back to it until they press close. Only the close button calls the
 * caller's listener. The host must forward onActivityResult so the detail page can report that it
 * has closed.
 */
package com.pridalio.android.gamebase.auth.ui

import android.app.Activity
import android.content.Intent
import com.pridalio.android.gamebase.GamebaseSystemInfo
import com.pridalio.android.gamebase.auth.data.BanInfo
import com.pridalio.android.gamebase.base.log.Logger
import com.pridalio.android.gamebase.base.ui.SimpleAlertDialog

private const val TAG = "AuthSystemPopup"

class BanPopup {

    /**
     * Kept as a field so the forwarded result reaches the same page whose listener was set by
     * show.
     */
    private val detailPage = BanDetailPage()

    fun interface OnCloseListener {
        fun onClosed()
    }

    /**
     * Forwards the result to the detail page, which ignores other request codes.
     */
    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        detailPage.onActivityResult(requestCode, resultCode, data)
    }

    fun showBanPopup(activity: Activity, banInfo: BanInfo, listener: OnCloseListener) {
        Logger.d(TAG, "showBanPopup()")

        SimpleAlertDialog.show(
            activity,
            GamebaseSystemInfo.getInstance()
                .gamebaseLanguage.getLocalizedStringValue("ban_title"),
            GamebaseSystemInfo.getInstance()
                .gamebaseLanguage.getLocalizedStringValue("ban_user_message"),
            GamebaseSystemInfo.getInstance()
                .gamebaseLanguage.getLocalizedStringValue("common_show_detail_button"),
            { dialog, which ->
                detailPage.show(activity, banInfo, object : BanDetailPage.OnDetailClosedListener {
                    override fun onClosed() {
                        Logger.v(TAG, "Ban detail page closed.")
                        // Re-shows the popup with the original listener, so a detail view never
                        // ends the ban flow by itself.
                        showBanPopup(activity, banInfo, listener)
                    }
                })
            },
            GamebaseSystemInfo.getInstance()
                .gamebaseLanguage.getLocalizedStringValue("common_close_button"),
            { dialog, which ->
                Logger.v(TAG, "Ban popup closed.")
                // The only path that tells the caller the ban popup is finished.
                listener.onClosed()
            },
            false
        )
    }
}
