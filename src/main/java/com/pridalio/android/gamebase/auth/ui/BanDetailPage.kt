package com.pridalio.android.gamebase.auth.ui

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.text.TextUtils
import com.pridalio.android.gamebase.Gamebase
import com.pridalio.android.gamebase.GamebaseSystemInfo
import com.pridalio.android.gamebase.auth.data.BanInfo
import com.pridalio.android.gamebase.base.log.Logger
import com.pridalio.android.gamebase.base.web.WebProtocolHandler
import com.pridalio.android.gamebase.protocol.BanInfoProtocol
import com.pridalio.android.gamebase.protocol.OpenContactProtocol
import com.pridalio.android.gamebase.protocol.OpenContactSchemeType
import com.pridalio.android.gamebase.webview.WebViewActivity
import com.pridalio.android.gamebase.webviewconfig.GamebaseWebViewConfiguration
import java.net.URLEncoder
import java.text.DateFormat
import java.util.Locale

private const val TAG = "BanDetailPage"

/**
 * Identifies this page's activity result; onActivityResult ignores any other request code.
 */
private const val REQUEST_CODE = 38293

internal class BanDetailPage {

    /**
     * Set by show and cleared by notifyClosed, so a later result does not call a stale listener.
     */
    private var closeListener: OnDetailClosedListener? = null

    private fun notifyClosed() {
        Logger.d(TAG, "onClosed")

        // Clearing after the call means one show leads to at most one onClosed.
        closeListener?.onClosed()
        closeListener = null
    }

    private fun showDetailWebView(activity: Activity, url: String, banInfo: BanInfo) {
        Logger.d(TAG, "showDetailWebView($url)")

        val language = GamebaseSystemInfo.getInstance().gamebaseLanguage

        // The duration text depends on banType, compared ignoring case: TEMPORARY gives two
        // medium-format dates in the default locale joined by " ~ ", PERMANENT gives a localized
        // label, and any other type gives an empty string.
        var durationString: String
        if ("TEMPORARY".equals(banInfo.banType, ignoreCase = true)) {
            val dateFormatString = DateFormat.getDateInstance(
                DateFormat.MEDIUM,
                Locale.getDefault()
            ).format(banInfo.beginDate) + " ~ " + DateFormat.getDateInstance(
                DateFormat.MEDIUM, Locale.getDefault()
            ).format(banInfo.endDate)
            durationString = dateFormatString
        } else if ("PERMANENT".equals(banInfo.banType, ignoreCase = true)) {
            durationString = language.getLocalizedStringValue("ban_permanent_label")
        } else {
            durationString = ""
        }

        // The constructor arguments are positional, so swapping two of them changes which label or
        // value the page shows in each slot.
        val gamebaseProtocolParam =
            BanInfoProtocol(
                language.getLocalizedStringValue("ban_detailpage_title"),
                language.getLocalizedStringValue("ban_description_label"),
                language.getLocalizedStringValue("ban_user_id_label"),
                banInfo.userId,
                language.getLocalizedStringValue("ban_reason_label"),
                banInfo.message,
                language.getLocalizedStringValue("ban_date_label"),
                durationString,
                language.getLocalizedStringValue("ban_detailpage_cs_guide_message"),
                language.getLocalizedStringValue("ban_cs_label"),
                run {
                    var url = ""
                    // csUrl is encoded so it can sit as the fallbackUrl query value; if encoding
                    // throws, fallbackUrl is left empty.
                    try {
                        url = URLEncoder.encode(banInfo.csUrl, "utf-8")
                    } catch (ignore: Exception) {
                    }
                    "gamebase://opencontact?type=" + OpenContactSchemeType.loadurl + "&purpose=openContactForBannedUser&userId=" + banInfo.userId + "&fallbackUrl=" + url;
                },
                banInfo.csInfo
            )

        val webProtocolHandler = WebProtocolHandler()
        // The page reaches the ban data through the gamebase scheme's getBanInfo host.
        webProtocolHandler.setProtocol(
            "gamebase", "getBanInfo",
            gamebaseProtocolParam
        )
        webProtocolHandler.setProtocol(
            "gamebase",
            "opencontact",
            OpenContactProtocol(false)
        )

        // The configuration object doubles as the Intent passed to startActivityForResult below.
        val intent = GamebaseWebViewConfiguration(
            activity,
            WebViewActivity::class.java
        )
        intent.setHandler(webProtocolHandler)
        intent.setUrl(url)
        intent.setTitle(language.getLocalizedStringValue("ban_title"))
        intent.setDebugMode(Gamebase.isDebugMode())

        // The result comes back to the host activity, which must forward it to onActivityResult.
        activity.startActivityForResult(intent, REQUEST_CODE)
    }

    fun interface OnDetailClosedListener {
        fun onClosed()
    }

    /**
     * Any result carrying REQUEST_CODE counts as the page closing, whatever its resultCode or
     * data.
     */
    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == REQUEST_CODE) {
            Logger.d(
                TAG,
                "onActivityResult(RequestCode: " + requestCode + ", ResultCode: " + resultCode + ", data: " + data + ")"
            )
            notifyClosed()
        }
    }

    /**
     * listener may be null, in which case closing the page only logs.
     */
    fun show(activity: Activity, banInfo: BanInfo, listener: OnDetailClosedListener?) {
        Logger.d(TAG, "show()")

        this.closeListener = listener

        val metaDataReader = MetaDataUrlReader(activity)

        var url: String? = null
        if (metaDataReader.hasUrl()) {
            url = metaDataReader.getUrl()
        }
        // Used when the meta-data has no URL, has an empty one, or could not be read.
        if (url == null) {
            url = "file:///android_asset/Gamebase/html/ban/default-gamebase-banInfo.html"
        }

        showDetailWebView(activity, url, banInfo)
    }

    /**
     * Reads the detail page URL from the application's manifest meta-data once, at construction.
     */
    private class MetaDataUrlReader(context: Context) {
        private var mUrl: String? = null

        init {
            try {
                val packageManager = context.packageManager
                if (null != packageManager) {
                    val ai = packageManager.getApplicationInfo(
                        context.packageName,
                        PackageManager.GET_META_DATA
                    )
                    val metaData = ai.metaData
                    mUrl = metaData?.getString("com.gamebase.ban.detail.url")
                }
            } catch (e: PackageManager.NameNotFoundException) {
                e.printStackTrace()
            }
        }

        fun getUrl(): String? {
            return mUrl
        }

        fun setUrl(url: String?) {
            mUrl = url
        }

        /**
         * False for both null and an empty string.
         */
        fun hasUrl(): Boolean {
            return !TextUtils.isEmpty(mUrl)
        }
    }
}
