package noticestore

import app.analytics2.StorageKeys
import com.pridalio.android.gamebase.base.PreferencesUtil
import com.pridalio.android.gamebase.base.ValueObject
import com.pridalio.android.gamebase.imagenotice.data.ImageNoticeType
import com.pridalio.android.gamebase.imagenotice.repository.NextPopupTimeInfoMap

/**
 * Keeps in the preferences, per notice type, when each hidden page (or rolling notice) shows
 * again, and reads the legacy list of hidden ids only to migrate it.
 */
class ImageNoticeRepository {
    fun loadNextTimeMap(type: ImageNoticeType): Map<Long, Long> = load().nextTimeIdMap[type.name].orEmpty()

    /** The time [id] shows again, [defaultValue] when none is kept. */
    fun loadHideTime(type: ImageNoticeType, id: Long, defaultValue: Long): Long = loadNextTimeMap(type)[id] ?: defaultValue

    /** Replaces the kept times of [type]. */
    fun saveNextTimeMap(type: ImageNoticeType, nextTimeMap: Map<Long, Long>) {
        val saved = NextPopupTimeInfoMap(load().nextTimeIdMap + (type.name to nextTimeMap))
        PreferencesUtil.putString(StorageKeys.IMAGENOTICE_NEXT_SHOW_TIME_ID_LIST, saved.toJsonString())
    }

    fun hasLegacyHideIds(): Boolean = PreferencesUtil.contains(StorageKeys.IMAGENOTICE_DISABLE_ID_LIST)

    fun clearLegacyHideIds() = PreferencesUtil.remove(StorageKeys.IMAGENOTICE_DISABLE_ID_LIST)

    // Nothing kept, or text that does not parse, is an empty map.
    private fun load(): NextPopupTimeInfoMap = try {
        ValueObject.fromJson(PreferencesUtil.getString(StorageKeys.IMAGENOTICE_NEXT_SHOW_TIME_ID_LIST, null), NextPopupTimeInfoMap::class.java)
    } catch (e: Exception) {
        NextPopupTimeInfoMap(emptyMap())
    }
}
