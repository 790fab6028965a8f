/*
 * Fixes the API id to "setUserMeta" for user metadata requests.
 */
package app.analytics

internal open class SetUserMetaRequest(baseInfo: AnalyticsRequestBaseInfo) : AnalyticsApiRequest(
    "setUserMeta",
    baseInfo
)
