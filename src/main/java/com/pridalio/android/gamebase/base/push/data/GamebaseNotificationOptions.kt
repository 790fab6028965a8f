package com.pridalio.android.gamebase.base.push.data

import com.pridalio.android.gamebase.base.ValueObject

/**
 * How push notifications are shown: while the game is in the foreground or not, with a badge or
 * not, their priority, and the names of the small icon (drawable) and the sound (raw) resources.
 * Its text ([toString]) is the JSON that [from] reads.
 */
class GamebaseNotificationOptions private constructor(
    val isForegroundEnabled: Boolean,
    val isBadgeEnabled: Boolean,
    val priority: Int,
    val smallIconName: String?,
    val soundFileName: String?
) : ValueObject() {
    class Builder internal constructor() {
        private var foregroundEnabled = false
        private var badgeEnabled = true
        private var priority = 0
        private var smallIconName: String? = null
        private var soundFileName: String? = null

        fun enableForeground(enable: Boolean) = apply { foregroundEnabled = enable }

        fun enableBadge(enable: Boolean) = apply { badgeEnabled = enable }

        fun setPriority(priority: Int) = apply { this.priority = priority }

        fun setSmallIconName(name: String) = apply { smallIconName = name }

        fun setSoundFileName(name: String) = apply { soundFileName = name }

        fun build() = GamebaseNotificationOptions(foregroundEnabled, badgeEnabled, priority, smallIconName, soundFileName)
    }

    companion object {
        @JvmStatic
        fun newBuilder() = Builder()

        /** The options that [toString] wrote; throws when the text is not such JSON. */
        @JvmStatic
        fun from(json: String): GamebaseNotificationOptions = fromJson(json, GamebaseNotificationOptions::class.java)
    }
}
