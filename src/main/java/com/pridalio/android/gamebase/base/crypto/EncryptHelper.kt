package com.pridalio.android.gamebase.base.crypto

/**
 * Encodes ByteArray to Hex String.
 */
internal fun ByteArray.toHexString(): String {
    // toUByte turns -1 into "ff" instead of "-1", and padStart turns 0x0a into "0a".
    return joinToString("") { it.toUByte().toString(16).padStart(2, '0') }
}

/**
 * Decodes Hex String to ByteArray.
 */
internal fun String.hexToBytes(): ByteArray {
    // Expects pairs of hex digits. An odd last character becomes a single-digit byte, and a
    // non-hex character throws NumberFormatException.
    return chunked(2)
        .map { it.toInt(16).toByte() }
        .toByteArray()
}
