/*
 * Builds a "completePurchase" call that carries the payment sequence as "paySeq". The user data
 * map goes under the metadata key only when data is not null.
 */
package app.analytics

import com.pridalio.android.gamebase.analytics.data.GameUserData

internal class CompletePurchaseRequest(
    paymentSeq: String,
    data: GameUserData?,
    baseInfo: AnalyticsRequestBaseInfo
) : AnalyticsApiRequest("completePurchase", baseInfo) {
    init {
        data?.let { putValue(AnalyticsKeys.USER_META_DATA, it.toMap()) }
        putValue("paySeq", paymentSeq)
    }
}
