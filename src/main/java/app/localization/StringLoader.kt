/*
 * Declares a load call that gives the text for a target, or null.
 */
package app.localization

import android.content.Context

interface StringLoader {
    fun load(context: Context, target: String, isDefault: Boolean): String?
}
