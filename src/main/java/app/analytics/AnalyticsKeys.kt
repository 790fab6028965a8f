/*
 * Holds the key under which requests store game user metadata.
 */
package app.analytics

internal object AnalyticsKeys {
    const val USER_META_DATA = "userMetaData"
}
