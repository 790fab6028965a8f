package com.pridalio.android.gamebase.imagenotice.data

/** How a response's notices show: one popup per page, or one rolling view of all pages. */
enum class ImageNoticeType {
    POPUP,
    ROLLING
}
