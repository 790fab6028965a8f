/*
 * Suspends while fetching server items of the requested type; a null socket throws
 * NullPointerException before any fetch starts.
 */
package com.pridalio.android.gamebase.toastiap

import com.pridalio.android.gamebase.GamebaseWebSocket

internal suspend fun GamebaseToastIap.gbServerJob(
    gamebaseWebSocket: GamebaseWebSocket?,
    requestItemType: GamebaseToastIap.RequestItemType,
) = fetchServerItems(gamebaseWebSocket!!, requestItemType)
