/*
 * Returns the target itself as the loaded text, so the caller passes the string content directly.
 */
package app.localization

import android.content.Context
import com.pridalio.android.gamebase.language.LocalizedStringsLoader

object RawStringLoader : LocalizedStringsLoader() {
    override fun load(context: Context, target: String, isDefault: Boolean): String = target
}
