package app.util2

import android.content.Context
import android.content.res.Resources
import com.pridalio.android.gamebase.base.log.Logger
import java.lang.reflect.Modifier

/**
 * Finds resources by name and reads string constants of classes that may be absent at runtime.
 */
object ResourceResolver {
    private const val TAG = "ResourceResolver"

    /** The id of the app's resource of that name and type, or 0 when there is none. */
    @JvmStatic
    fun getResourceId(context: Context, name: String, type: String?): Int =
        context.resources.getIdentifier(name, type, context.packageName)

    @JvmStatic
    fun isResourceFound(resId: Int): Boolean = resId != 0

    /** The entry name of a resource id (e.g. "ic_notification"), or null when there is none. */
    @JvmStatic
    fun getResourceName(context: Context, resId: Int): String? = try {
        context.resources.getResourceEntryName(resId)
    } catch (e: Resources.NotFoundException) {
        null
    }

    /** The values of the class's static String fields; an absent class gives an empty list. */
    @JvmStatic
    fun getStringsInClass(className: String, quiet: Boolean): List<String> = try {
        Class.forName(className).fields
            .filter { Modifier.isStatic(it.modifiers) && it.type == String::class.java }
            .mapNotNull { it.get(null) as String? }
    } catch (e: Exception) {
        if (!quiet) Logger.w(TAG, "getStringsInClass($className) : $e")
        emptyList()
    }

    /** The value of the class's static field as text, or null when the class or field is absent. */
    @JvmStatic
    fun getStaticFieldValue(className: String, fieldName: String, quiet: Boolean): String? = try {
        Class.forName(className).getField(fieldName).get(null)?.toString()
    } catch (e: Exception) {
        if (!quiet) Logger.w(TAG, "getStaticFieldValue($className.$fieldName) : $e")
        null
    }
}
