package com.pridalio.android.gamebase.language

/**
 * Where a localized strings document comes from: a raw resource (FILE), an asset, a URL, or the
 * document text itself (RAW).
 */
enum class GamebaseStringSourceType {
    FILE, ASSET, NETWORK, RAW
}
