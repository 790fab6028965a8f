package crypto

import android.content.Context

/**
 * Reads values of the v1 preference encryption. That format (its key and layout) is not in the
 * code, so no value can be read: each answers null, and the migration keeps such keys as they are.
 */
class AesDecryptor(context: Context, transformation: String) {
    fun decryptWithAES(value: String): String? = null
}
