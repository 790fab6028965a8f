/*
 * Clamps an expiry in seconds to 1..300, so 0 gives 1 and 500 gives 300.
 */
package app.auth.request

internal fun clampExpiresIn(expiresInSeconds: Int): Int {
    if (expiresInSeconds < 1) {
        return 1
    }
    if (expiresInSeconds > 300) {
        return 300
    }
    return expiresInSeconds
}
