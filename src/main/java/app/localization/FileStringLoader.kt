/*
 * Loads a raw resource chosen by file name, turning the name into a resource id within the app's
 * own package and reading that resource as UTF-8 text. Any failure gives null, and only a failure
 * of the default file is logged.
 */
package app.localization

import android.annotation.SuppressLint
import android.content.Context
import com.pridalio.android.gamebase.base.log.Logger
import com.pridalio.android.gamebase.language.LocalizedStringsLoader
import streams.readFully
import java.io.BufferedReader
import java.io.InputStreamReader

class FileStringLoader : LocalizedStringsLoader() {
    @SuppressLint("DiscouragedApi")
    override fun load(context: Context, target: String, isDefault: Boolean): String? {
        // Raw resources are looked up by name without the file extension.
        val resourceName = if (target.indexOf(".") >= 0) {
            // Everything from the first dot on is cut off, so "strings.json" becomes "strings" and
            // "ui.en.json" becomes "ui".
            target.substring(0, target.indexOf("."))
        } else {
            target
        }

        return try {
            val resources = context.resources
            // An unknown name gives id 0, and opening that throws, which ends in the catch below
            // and a null result.
            val inputStream = resources.openRawResource(
                resources.getIdentifier(resourceName, "raw", context.packageName)
            )
            val inputStreamReader = InputStreamReader(inputStream, UTF8_CHARSET)
            val result = BufferedReader(inputStreamReader).readFully()
            inputStream.close()
            result
        } catch (e: Exception) {
            if (isDefault) {
                Logger.w("GamebaseStringLoader", "Could not load resource file. This file does not exist or has invalid format.")
            }
            null
        }
    }

    companion object
}
