package com.pridalio.android.gamebase.imagenotice.data

import com.pridalio.android.gamebase.base.ValueObject

/**
 * The game's image notices as the server gives them ("getImageNotices"): whether there are any,
 * their type ("POPUP" or "ROLLING"), the address the pages' paths follow (a rolling notice's page),
 * the footer height (dp) under each image, the time a page hidden for the day shows again, the
 * rolling notice's id and the pages.
 */
class ImageNoticeInfo(
    val hasImageNotice: Boolean,
    val type: String?,
    val address: String?,
    val footerHeight: Int,
    val nextPopupTimeMillis: Long?,
    val rollingImageNoticeId: Long?,
    val pageList: List<PageInfo>
) : ValueObject() {
    /** A page: its id, path, image size and what a click does ([clickType] "openUrl" or "custom" with [clickScheme]). */
    class PageInfo(
        val imageNoticeId: Long,
        var path: String?,
        var clickScheme: String?,
        val clickType: String?,
        val imageInfo: ImageInfo
    )

    /** The image's size in pixels. */
    class ImageInfo(val width: Int, val height: Int)
}
