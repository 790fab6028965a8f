package noticecore

/**
 * When a notice hidden "for today" shows again: the page's (or the rolling notice's) id and the
 * time the server gave, none when it gave none.
 */
data class NextPopupTimeInfo(val pageId: Long, val nextTime: Long?)
