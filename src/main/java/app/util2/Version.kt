package app.util2

import com.pridalio.android.gamebase.base.util.Version

/**
 * @receiver version (separated by dot)
 * @param other ref. version (separated by dot)
 * @return true if receiver >= other, otherwise false.
 */
fun String.isVersionAtLeast(other: String): Boolean {
    // Equal versions count as at least, so this returns true.
    return Version(this) >= Version(other)
}
