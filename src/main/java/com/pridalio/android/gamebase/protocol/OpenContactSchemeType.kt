package com.pridalio.android.gamebase.protocol

/** What a "gamebase://opencontact" link asks for: "loadurl" loads its fallback URL. */
enum class OpenContactSchemeType {
    loadurl
}
