/*
 * Holds the per-key report record, which is stored as JSON and read back through from. toString
 * returns that same JSON.
 */
package com.pridalio.android.gamebase.internalreport.rule

import androidx.annotation.Keep
import com.pridalio.android.gamebase.base.ValueObject

internal data class ReportedInfoContainer(
    val initIssueTime: Long,
    val lastIssueTime: Long = 0,
    val issueOccurred: Boolean = false,
    val intervalStep: Int = 0
) : ValueObject() {
    override fun toString(): String {
        return toJsonString()
    }

    companion object {
        @Keep
        @JvmStatic
        fun from(json: String?): ReportedInfoContainer? {
            // Null, empty or unparseable JSON all give null rather than an exception, so a corrupt
            // stored record reads the same as no record.
            return if (json.isNullOrEmpty()) {
                null
            } else {
                try {
                    fromJson(json, ReportedInfoContainer::class.java)
                } catch (e: Exception) {
                    null
                }
            }
        }
    }
}
