/*
 * Turns an intent: URI from a web page into an Intent and starts it, and returns true on every
 * path, so the URL is always consumed. A missing activity, view or URL is reported through
 * reportEvent instead of being passed on with false. When no app can take the intent, a dialog the
 * user cannot cancel offers to open a download guide page in a viewer. Its positive button starts
 * that page and its negative button only logs. Any other failure, such as a malformed URI, is
 * logged and reported as a GamebaseException with code 9999.
 */
package com.pridalio.android.gamebase.protocol

import android.app.Activity
import android.app.AlertDialog
import android.content.ActivityNotFoundException
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Parcel
import android.os.Parcelable
import android.webkit.WebView
import com.pridalio.android.gamebase.base.GamebaseException
import com.pridalio.android.gamebase.base.log.Logger
import com.pridalio.android.gamebase.scheme.SchemeHandler
import com.pridalio.android.gamebase.reportEvent

class OnestoreProtocol : SchemeHandler, Parcelable {

    override fun shouldHandleCustomScheme(activity: Activity?, view: WebView?, url: String?): Boolean {
        // Unlike the other handlers in this package, missing inputs still return true here.
        if (null == activity) {
            reportEvent("OnestoreProtocol.shouldHandleCustomScheme", "activity is null!")
            return true
        }

        if (null == view) {
            reportEvent("OnestoreProtocol.shouldHandleCustomScheme", "view is null!")
            return true
        }

        if (url.isNullOrEmpty()) {
            reportEvent("OnestoreProtocol.shouldHandleCustomScheme", "url is empty!")
            return true
        }

        try {
            // URI_INTENT_SCHEME reads the intent: form, where action, package and extras sit in
            // the fragment; a malformed string throws URISyntaxException, which the generic catch
            // below handles.
            val intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME)

            if (null != intent) {
                // A page may open only what a browser may: no named component or selector.
                intent.addCategory(Intent.CATEGORY_BROWSABLE)
                intent.component = null
                intent.selector = null
                // Throws ActivityNotFoundException when no activity matches, which leads to the
                // install dialog.
                activity.startActivity(intent)
            } else {
                reportEvent("OnestoreProtocol.shouldHandleCustomScheme", "parsed intent is null!")
            }
        } catch (e: ActivityNotFoundException) {
            // ONE store is not installed: offer to open its download guide
            AlertDialog.Builder(activity)
                    .setMessage("원스토어 설치가 필요합니다.\n원스토어를 설치하시겠습니까?")
                    .setPositiveButton("확인", DialogInterface.OnClickListener { dialog, which -> openDownloadGuide(activity, dialog, which) })
                    .setNegativeButton("취소", DialogInterface.OnClickListener(::onInstallCancelled))
                    .setCancelable(false)
                    .show()
        } catch (e: Exception) {
            // e.message may be null, in which case the text ends with "null".
            val msg = "Exception occurred. : " + e.message
            Logger.w(TAG, msg)
            reportEvent("OnestoreProtocol.shouldHandleCustomScheme", msg,
                    GamebaseException("com.pridalio.android.gamebase.protocol.OnestoreProtocol", 9999, msg, e))
        }

        // Reached after every branch, including both catch blocks.
        return true
    }

    override fun describeContents() = 0

    override fun writeToParcel(dest: Parcel, flags: Int) = Unit

    companion object {

        private const val TAG = "OnestoreProtocol"

        const val host = "onestore"
        const val path = ""

        @JvmField
        val CREATOR = OnestoreProtocolCreator()

        /**
         * Any failure starting the viewer, including having no app for ACTION_VIEW, is only logged
         * and not reported.
         */
        private fun openDownloadGuide(activity: Activity, dialog: DialogInterface, which: Int) {
            try {
                val intent = Intent(Intent.ACTION_VIEW).apply {
                    data = Uri.parse("https://m.onestore.co.kr/mobilepoc/etc/marketDownloadGuide.omp")
                }

                activity.startActivity(intent)
            } catch (e: Exception) {
                val msg = "원스토어 설치 페이지 이동 중 알 수 없는 오류가 발생하였습니다."
                Logger.w(TAG, msg)
            }
        }

        /**
         * Declining changes nothing beyond a debug log entry.
         */
        private fun onInstallCancelled(dialog: DialogInterface, which: Int) {
            val msg = "설치를 취소하였습니다."
            Logger.d(TAG, msg)
        }
    }

    class OnestoreProtocolCreator : Parcelable.Creator<OnestoreProtocol> {

        /**
         * Nothing is parceled, so a fresh instance is returned.
         */
        override fun createFromParcel(parcel: Parcel): OnestoreProtocol = OnestoreProtocol()

        override fun newArray(size: Int): Array<OnestoreProtocol?> = arrayOfNulls(size)
    }
}
