// Stand-in for androidx.core's FileProvider (androidx.core:core), which no registry here serves: a
// content provider that shares the app's own files under content:// URIs, by the roots named in the
// paths resource of its "android.support.FILE_PROVIDER_PATHS" meta-data.
package androidx.core.content

import android.content.ContentProvider
import android.content.ContentValues
import android.content.Context
import android.content.pm.PackageManager
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.OpenableColumns
import android.webkit.MimeTypeMap
import java.io.File
import org.xmlpull.v1.XmlPullParser

/**
 * Unlike androidx's FileProvider, which throws a SecurityException at attach when the provider is
 * exported or grants no URI permissions, this stub keeps ContentProvider's attach with no such
 * check.
 */
open class FileProvider : ContentProvider() {
    override fun onCreate() = true

    override fun getType(uri: Uri): String =
        MimeTypeMap.getSingleton().getMimeTypeFromExtension(fileOf(uri).extension) ?: "application/octet-stream"

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
        ParcelFileDescriptor.open(fileOf(uri), ParcelFileDescriptor.parseMode(mode))

    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, selectionArgs: Array<out String>?, sortOrder: String?): Cursor {
        val file = fileOf(uri)
        // Both columns are always answered and the projection is ignored, where androidx answers
        // only the requested ones.
        return MatrixCursor(arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE)).apply { addRow(arrayOf(file.name, file.length())) }
    }

    override fun insert(uri: Uri, values: ContentValues?): Uri? = throw UnsupportedOperationException("No external inserts")

    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?): Int =
        throw UnsupportedOperationException("No external updates")

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?): Int = if (fileOf(uri).delete()) 1 else 0

    // content://<authority>/<root name>/<path under the root>
    private fun fileOf(uri: Uri): File {
        val root = roots(context!!, uri.authority!!)[uri.pathSegments.first()] ?: throw IllegalArgumentException("Unknown root in $uri")
        return File(root, uri.pathSegments.drop(1).joinToString("/")).canonicalFile.also {
            require(it.path.startsWith(root.canonicalPath)) { "$uri is outside its root" }
        }
    }

    companion object {
        @JvmStatic
        fun getUriForFile(context: Context, authority: String, file: File): Uri {
            val path = file.canonicalPath
            // The first root that holds the path is taken, where androidx picks the most specific
            // (longest) one.
            val (name, root) = roots(context, authority).entries
                .firstOrNull { path.startsWith(it.value.canonicalPath) }
                ?.let { it.key to it.value.canonicalPath }
                ?: throw IllegalArgumentException("$file is under no root of $authority")
            return Uri.Builder().scheme("content").authority(authority)
                .appendPath(name).appendEncodedPath(Uri.encode(path.substring(root.length).trimStart('/'), "/")).build()
        }

        // The roots of the paths resource, by name.
        private fun roots(context: Context, authority: String): Map<String, File> {
            val info = context.packageManager.resolveContentProvider(authority, PackageManager.GET_META_DATA)
                ?: throw IllegalArgumentException("No provider for $authority")
            val parser = info.loadXmlMetaData(context.packageManager, "android.support.FILE_PROVIDER_PATHS")
                ?: throw IllegalArgumentException("No paths for $authority")
            val roots = LinkedHashMap<String, File>()
            while (parser.next() != XmlPullParser.END_DOCUMENT) {
                if (parser.eventType != XmlPullParser.START_TAG) continue
                val base = when (parser.name) {
                    "files-path" -> context.filesDir
                    "cache-path" -> context.cacheDir
                    "external-files-path" -> context.getExternalFilesDir(null)
                    else -> null
                } ?: continue
                roots[parser.getAttributeValue(null, "name")] = File(base, parser.getAttributeValue(null, "path") ?: "")
            }
            return roots
        }
    }
}
