package com.pridalio.android.gamebase.imagenotice.util

import com.pridalio.android.gamebase.base.ValueObject

/**
 * Popup ID로 구분한 `다시 보지 않기 시간 재설정` 관련 정보 및 로직
 */

internal data class HideInfoConverter(
    val hideIdList: List<InnerHideIdInfo>?
) : ValueObject() {
    /**
     * Nullable fields let partial legacy JSON parse. The loader fills in missing values.
     */
    class InnerHideIdInfo(
        val id: Long,
        val hideTimeMs: Long?,
        val hideType: String?
    )

    override fun toString(): String {
        return toJsonString()
    }
}
