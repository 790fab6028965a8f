/*
 * Classifies a file input's accept types as image, video or audio, either by the mime prefix
 * before the slash or by exact extension. acceptsOnlyMediaTypes asks whether every entry is media,
 * and acceptsMediaType asks whether any entry names one given kind.
 */
package app.webview

import com.pridalio.android.gamebase.webview.uploader.MediaType

internal object FileAcceptUtils {
    private val MEDIA_TYPE_PREFIXES: Set<String> = setOf(
        "audio", "image", "video"
    )

    private val IMAGE_EXTENSIONS: Set<String> = setOf(
        // @formatter:off
        ".avif", ".bmp", ".gif", ".ico", ".jpeg", ".jpg", ".png", ".svg", ".tif",
        ".tiff", ".webp"
        // @formatter:on
    )

    private val VIDEO_EXTENSIONS: Set<String> = setOf(
        // @formatter:off
        ".avi", ".mp4", ".mpeg", ".ogv", ".ts", ".webm", ".3gp", ".3g2"
        // @formatter:on
    )

    private val AUDIO_EXTENSIONS: Set<String> = setOf(
        // @formatter:off
        ".aac", ".mid", ".midi", ".mp3", ".mpeg", ".oga", ".opus", ".wav", ".weba",
        ".3gp", ".3g2"
        // @formatter:on
    )

    /**
     * ".mpeg", ".3gp" and ".3g2" sit in both the video and audio sets, so they match either kind.
     */
    private val ALL_MEDIA_EXTENSIONS: Set<String> = IMAGE_EXTENSIONS + VIDEO_EXTENSIONS + AUDIO_EXTENSIONS

    fun acceptsOnlyMediaTypes(acceptTypes: Array<String>): Boolean {
        for (type in acceptTypes) {
            if (type.contains("/")) {
                val prefix = type.substringBefore("/")
                if (!MEDIA_TYPE_PREFIXES.contains(prefix)) {
                    return false
                }
            } else if (type.contains(".")) {
                if (!ALL_MEDIA_EXTENSIONS.contains(type)) {
                    return false
                }
            } else {
                // An entry with neither a slash nor a dot can't be classified, so the whole answer
                // becomes false.
                return false
            }
        }

        return true
    }

    fun acceptsMediaType(acceptTypes: Array<String>, targetType: MediaType): Boolean {
        val (extensions, prefix) = when (targetType) {
            MediaType.IMAGE -> IMAGE_EXTENSIONS to "image"
            MediaType.VIDEO -> VIDEO_EXTENSIONS to "video"
            MediaType.AUDIO -> AUDIO_EXTENSIONS to "audio"
        }

        for (t in acceptTypes) {
            if (t.contains("/")) {
                if (prefix == t.substringBefore("/")) {
                    return true
                }
            } else if (t.contains(".")) {
                if (extensions.contains(t)) {
                    return true
                }
            }
        }

        return false
    }
}
