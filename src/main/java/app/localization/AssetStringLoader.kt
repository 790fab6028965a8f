/*
 * Opens the named file from the app's assets, reads it fully as UTF-8 text and returns it. Any
 * failure to open or read gives null, and a warning is logged only when the target is the default
 * file.
 */
package app.localization

import android.content.Context
import com.pridalio.android.gamebase.base.log.Logger
import com.pridalio.android.gamebase.language.LocalizedStringsLoader
import streams.readFully
import java.io.BufferedReader
import java.io.InputStreamReader

class AssetStringLoader : LocalizedStringsLoader() {
    override fun load(context: Context, target: String, isDefault: Boolean): String? {
        return try {
            val inputStream = context.assets.open(target)
            val inputStreamReader = InputStreamReader(inputStream, UTF8_CHARSET)
            val result = BufferedReader(inputStreamReader).readFully()
            inputStream.close()
            result
        } catch (e: Exception) {
            // Only failures of the default file are logged, so a missing optional file stays
            // silent.
            if (isDefault) {
                Logger.w("GamebaseStringLoader", "Could not load resource file. This file does not exist or has invalid format.")
            }
            null
        }
    }
}
