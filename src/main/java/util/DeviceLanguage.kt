package util

import java.util.Locale

object DeviceLanguage {
    /**
     * The device's language code, such as "en" or "ko".
     */
    fun getLanguage(): String = Locale.getDefault().language
}
