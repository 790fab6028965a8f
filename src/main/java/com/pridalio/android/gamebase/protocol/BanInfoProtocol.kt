/*
 * Passes twelve nullable strings from the constructor both into a JSON object for the page and
 * through a Parcel. values() fixes one order for them. KEYS holds the JSON names in that same
 * order, so zip pairs each name with its value. writeToParcel and createFromParcel write and read
 * the strings in that order too.
 */
package com.pridalio.android.gamebase.protocol

import android.app.Activity
import android.os.Parcel
import android.os.Parcelable
import android.webkit.WebView
import com.pridalio.android.gamebase.scheme.SchemeHandler
import org.json.JSONObject

/**
 * Answers the ban detail page's "gamebase://getBanInfo": hands the page the localized labels and
 * the ban's values by calling its setBanInfo(info) script function.
 */
class BanInfoProtocol(
    private val title: String?,
    private val descriptionLabel: String?,
    private val userIdLabel: String?,
    private val userId: String?,
    private val reasonLabel: String?,
    private val reason: String?,
    private val dateLabel: String?,
    private val date: String?,
    private val csGuideMessage: String?,
    private val csLabel: String?,
    private val csLink: String?,
    private val csInfo: String?
) : SchemeHandler, Parcelable {

    /**
     * This order must match KEYS and the constructor's parameters, because createFromParcel
     * rebuilds by index. Reordering one list without the others swaps fields.
     */
    private fun values() = listOf(title, descriptionLabel, userIdLabel, userId, reasonLabel, reason, dateLabel, date,
        csGuideMessage, csLabel, csLink, csInfo)

    override fun shouldHandleCustomScheme(activity: Activity?, view: WebView?, url: String?): Boolean {
        // Without a web view there is nowhere to run the script, so false leaves the URL to be
        // handled elsewhere.
        if (view == null) return false
        val info = JSONObject()
        // With both lists at twelve entries, zip gives every value its key. org.json's put with a
        // null value stores no key, so null fields are left out of info.
        KEYS.zip(values()).forEach { (key, value) -> info.put(key, value) }
        // The object's JSON text is written straight in as the argument literal, as in
        // setBanInfo({"title":...}). The null callback ignores the script's result.
        view.evaluateJavascript("setBanInfo($info)", null)
        return true
    }

    override fun describeContents() = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        values().forEach { dest.writeString(it) }
    }

    companion object {
        private val KEYS = listOf("title", "descriptionLabel", "userIdLabel", "userId", "reasonLabel", "reason", "dateLabel",
            "date", "csGuideMessage", "csLabel", "csLink", "csInfo")

        @JvmField
        val CREATOR = object : Parcelable.Creator<BanInfoProtocol> {
            override fun createFromParcel(parcel: Parcel): BanInfoProtocol {
                // Reads exactly KEYS.size strings, in the order writeToParcel wrote them.
                val values = List(KEYS.size) { parcel.readString() }
                return BanInfoProtocol(values[0], values[1], values[2], values[3], values[4], values[5], values[6], values[7], values[8], values[9], values[10], values[11])
            }

            override fun newArray(size: Int) = arrayOfNulls<BanInfoProtocol>(size)
        }
    }
}
