package com.pridalio.android.gamebase.imagenotice.util

import com.pridalio.android.gamebase.base.PreferencesUtil
import com.pridalio.android.gamebase.base.ValueObject
import com.pridalio.android.gamebase.base.log.Logger
import com.pridalio.android.gamebase.imagenotice.data.ImageNoticeInfo
import com.pridalio.android.gamebase.imagenotice.data.ImageNoticeType
import noticecore.JsonArrayUtil
import noticecore.NextPopupTimeInfo
import noticestore.ImageNoticeRepository
import org.json.JSONArray

/**
 * 이미지 공지에서 `다시 보지 않기` 상태를 저장과 관리하는 Manager
 */

private fun nowInMillis(): Long =
    System.currentTimeMillis()
/**
 * Legacy preference key, read only during migration.
 */
private const val KEY_LEGACY_DISABLE_ID_LIST = "gamebase.imagenotice.disable.id.list"

/**
 * Tries the object format, then a bare number array. Any failure yields an empty list and never
 * throws.
 */
private fun loadLegacyHideIds(): List<HideIdInfo> {
    val legacyValue = try {
        PreferencesUtil.getString(KEY_LEGACY_DISABLE_ID_LIST, "")
    } catch (ignored: Exception) {
        return ArrayList()
    }

    // 1. 기존 데이터가 Json Object String 타입인 경우
    try {
        // A null value or null list throws here and falls through to the array parse.
        val converter = ValueObject.fromJson(legacyValue!!, HideInfoConverter::class.java)
        return converter.hideIdList!!.map {
            // A missing hide time becomes now, so the item stays hidden for 24 hours from
            // migration.
            HideIdInfo(it.id, it.hideTimeMs ?: nowInMillis(), it.hideType ?: "HIDE_24_HOURS")
        }.toList()
    } catch (ignored: Exception) {
        // continue
    }

    // 2. 기존 데이터가 Json Array가 String인 경우
    return try {
        // Array entries hold only IDs, so each one gets the default hide time and type.
        JsonArrayUtil.toNumberList(JSONArray(legacyValue)).map {
            HideIdInfo(it.toLong())
        }.toList()
    } catch (ignored: Exception) {
        ArrayList()
    }
}

/**
 * 주어진 팝업 ID가 표시되야 하는지 검사한다.
 *
 * @param id 검사하고자 하는 팝업의 현재 ID
 * @return 현재 팝업 ID가 표시되어야 하는 경우 true, 그렇지 않으면 false
 */
internal fun shouldShowId(
    type: ImageNoticeType,
    id: Long,
    repository: ImageNoticeRepository = ImageNoticeRepository()
): Boolean {
    Logger.v("ImageNoticeHideManager", "shouldShowCurrentId($id)")
    // -1 means no stored time, and the page is shown.
    val hideTime = repository.loadHideTime(type, id, -1)
    var isShow = true

    if (hideTime != -1L) {
        val currentTime = currentTimeMillis()
        // Equal times count as shown. With hideTime 1000 and now 1000 the result is SHOW.
        isShow = currentTime >= hideTime

        Logger.v("ImageNoticeHideManager", "ID($id) : CurrentTime($currentTime) ${if (isShow) ">=" else "<"} HideTime($hideTime)")
        Logger.v("ImageNoticeHideManager", "ID($id, $hideTime) : ${if (isShow) "SHOW" else "HIDE"}")
    }
    return isShow
}

/**
 * 서버를 통해 전달 받은 이미지 공지가 ‘다시 보지 않기’ 설정이 되어있는지 확인하고 필터링한다.
 *
 * @param pageListFromServer 서버로부터 받아온 이미지 공지 페이지 리스트
 * @return 표시해야 하는 페이지 리스트
 */
internal fun filterPagesToShow(
    type: ImageNoticeType,
    pageListFromServer: List<ImageNoticeInfo.PageInfo>,
    repository: ImageNoticeRepository = ImageNoticeRepository()
): List<ImageNoticeInfo.PageInfo> {
    Logger.v("ImageNoticeHideManager", "filterPageListToShow() pageListFromServer: $pageListFromServer")

    val filteredPages = ArrayList<ImageNoticeInfo.PageInfo>()

    for (imageNoticeInfo in pageListFromServer) {
        // Server order is kept, and the same repository is checked for every page.
        if (shouldShowId(type, imageNoticeInfo.imageNoticeId, repository)) {
            filteredPages.add(imageNoticeInfo)
        }
    }

    return filteredPages
}

internal fun currentTimeMillis(): Long = System.currentTimeMillis()

/**
 * 새 보지 않기 보관 용도로 사용하는 currentTime
 *
 * @return 현재 시각값(밀리초)
 */
internal fun currentTime(): Long {
    return nowInMillis()
}

/**
 * 현재 저장돼 있는 이미지 공지 다시보이기 데이터 중 서버에서 유효한 id만 남기기
 */

internal fun updateLocalNextTime(
    type: ImageNoticeType,
    pageIdListFromServer: List<Long>,
    repository: ImageNoticeRepository = ImageNoticeRepository()
): Map<Long, Long> {
    Logger.v("ImageNoticeHideManager", "updateLocalNextTimeData() pageIdListFromServer: $pageIdListFromServer")
    val savedNextTime = repository.loadNextTimeMap(type)
    Logger.v("ImageNoticeHideManager", "updateLocalNextTimeData() savedNextTime: $savedNextTime")

    val filteredNextTime = mutableMapOf<Long, Long>()
    // pageIdListFromServer에 있는 ID에 대해서만 시간 확인 후 filteredNextTime 에 포함
    savedNextTime.entries.forEach {
        val pageId = it.key
        val hideTime = it.value
        // 1. 현재 내려받은 페이지 공지 리스트에 id가 없는 경우 -> 원하던 데이터 X
        // 2. currentTime >= hideTime -> 원하던 데이터 X
        if (pageIdListFromServer.contains(pageId) && currentTimeMillis() < hideTime) {
            filteredNextTime[it.key] = it.value
        }
    }

    // The stored map is replaced with the filtered result.
    repository.saveNextTimeMap(type, filteredNextTime)

    return filteredNextTime
}

internal fun addNextPopupTime(
    type: ImageNoticeType,
    nextPopupTimeInfo: NextPopupTimeInfo,
    repository: ImageNoticeRepository = ImageNoticeRepository()
): Map<Long, Long> {
    val savedMap = repository.loadNextTimeMap(type)
    Logger.v("ImageNoticeHideManager", "cachedMap($savedMap)")
    val cachedMap = savedMap.toMutableMap()

    // A null nextTime leaves the map unchanged, but it is still saved.
    nextPopupTimeInfo.nextTime?.let {
        cachedMap[nextPopupTimeInfo.pageId] = it.toLong()
    }

    Logger.v("ImageNoticeHideManager", "addNextPopupTime($nextPopupTimeInfo)")

    repository.saveNextTimeMap(type, cachedMap)

    return cachedMap
}

/**
 * 이전 포맷([HideIdInfo])을 신포맷([nextTimeMap]) 으로 변환한다.
 *
 * 구버전 [HideIdInfo]는 [HideIdInfo.hideTimeMs] 를 저장하기 때문에
 * nextTime(다음 노출 시각(ms)) 으로 환산하여 nextTime을 계산한다.
 */

internal fun migrateToNewFormat(
    repository: ImageNoticeRepository = ImageNoticeRepository()
) {
    Logger.v("ImageNoticeHideManager", "migrateToNewFormatIfOldKeyExist()")
    // Runs only while legacy data exists. Clearing it afterwards makes later calls return here.
    if (!repository.hasLegacyHideIds()) {
        Logger.v("ImageNoticeHideManager", "Not exist. return")
        return
    }

    val oldList = loadLegacyHideIds()
    val nextTime = toNextPopupTimeMap(oldList)

    Logger.v("ImageNoticeHideManager", "migrateToNewFormatIfOldKeyExist() : $nextTime")
    // Migrated entries are stored under POPUP only.
    repository.saveNextTimeMap(ImageNoticeType.POPUP, nextTime)
    repository.clearLegacyHideIds()
}

internal fun toNextPopupTimeMap(oldList: List<HideIdInfo>): Map<Long, Long> {
    // Insertion order follows the legacy list. Capacity is at least 16.
    val result = LinkedHashMap<Long, Long>(oldList.size.coerceAtLeast(16))
    oldList.forEach { item ->
        // 숨긴 시각으로부터 24시간 뒤가 다음 노출 시각
        val nextPopupTimeMs = item.hideTimeMs + 86400000L
        Logger.v("ImageNoticeHideManager", "${item.id} : ${item.hideTimeMs} => ${item.id} : $nextPopupTimeMs")
        result[item.id] = nextPopupTimeMs
    }
    return result
}
