/*
 * Shared loader settings, including the charset the asset and file loaders use.
 */
package app.localization

import java.nio.charset.Charset

const val TIMEOUT_MS: Long = 3000
val UTF8_CHARSET: Charset = Charset.forName("UTF-8")
