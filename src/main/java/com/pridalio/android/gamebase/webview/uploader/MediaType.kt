package com.pridalio.android.gamebase.webview.uploader

/** The kinds of media a file input may accept. */
enum class MediaType {
    IMAGE, VIDEO, AUDIO
}
