package com.pridalio.android.gamebase.base.push

import com.pridalio.android.gamebase.base.ReflectionException

/**
 * Finds the push parts by name, so that a game ships only the modules it uses.
 */
object PushProvider {
    /** The push types; each lowercases to its module's package (push.fcm.PushFcm). */
    object Type {
        const val FCM = "FCM"
    }

    private const val TOAST_PUSHABLE_CLASS = "com.pridalio.android.gamebase.push.toastpush.PushAdapter"

    /** A new push SDK adapter for [type]. */
    @JvmStatic
    @Throws(ReflectionException::class)
    fun newToastPushable(type: String): GamebaseToastPushable = try {
        Class.forName(TOAST_PUSHABLE_CLASS).getConstructor(String::class.java).newInstance(type) as GamebaseToastPushable
    } catch (e: Exception) {
        throw ReflectionException("$TOAST_PUSHABLE_CLASS($type) could not be created.", e)
    }
}
