package media

import android.app.Activity
import android.content.ClipData
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Environment
import android.provider.MediaStore
import android.webkit.MimeTypeMap
import android.webkit.WebChromeClient
import androidx.core.content.FileProvider
import com.pridalio.android.gamebase.base.log.Logger
import java.io.File
import java.util.Locale

/**
 * What a file input accepts and what a chooser returned, and the copy of a captured photo into
 * the device's pictures.
 */
object MediaStoreUtils {
    private const val TAG = "MediaStoreUtils"

    /** The MIME types the input accepts; an extension such as ".png" becomes its type. */
    @JvmStatic
    fun getMimeTypes(params: WebChromeClient.FileChooserParams?): List<String> =
        params?.acceptTypes.orEmpty()
            .flatMap { it.split(',') }
            .map { it.trim().lowercase(Locale.ROOT) }
            .mapNotNull { if (it.startsWith(".")) MimeTypeMap.getSingleton().getMimeTypeFromExtension(it.substring(1)) else it.ifEmpty { null } }
            .distinct()

    /** The chosen files: every item of a multiple choice, else the one in the intent's data. */
    @JvmStatic
    fun parseUris(clipData: ClipData?, resultCode: Int, intent: Intent): Array<Uri>? {
        if (resultCode != Activity.RESULT_OK) return null
        if (clipData != null) return (0 until clipData.itemCount).mapNotNull { clipData.getItemAt(it).uri }.toTypedArray()
        return intent.data?.let { arrayOf(it) }
    }

    /** Copies the photo (read through the app's FileProvider) into the shared pictures. */
    @JvmStatic
    fun copyToMediaStore(context: Context, file: File, authority: String): Boolean = try {
        val values = ContentValues().apply {
            put(MediaStore.MediaColumns.DISPLAY_NAME, file.name)
            put(MediaStore.MediaColumns.MIME_TYPE, "image/jpeg")
            put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_PICTURES)
        }
        val resolver = context.contentResolver
        val target = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values)!!
        resolver.openOutputStream(target)!!.use { output ->
            resolver.openInputStream(FileProvider.getUriForFile(context, authority, file))!!.use { it.copyTo(output) }
        }
        true
    } catch (e: Exception) {
        Logger.w(TAG, "copyToMediaStore(${file.name}) failed : $e")
        false
    }

    /** Adds the photo to the gallery, before shared storage had relative paths. */
    @JvmStatic
    fun copyToGallery(file: File, context: Context) {
        try {
            @Suppress("DEPRECATION")
            MediaStore.Images.Media.insertImage(context.contentResolver, file.absolutePath, file.name, null)
        } catch (e: Exception) {
            Logger.w(TAG, "copyToGallery(${file.name}) failed : $e")
        }
    }
}
