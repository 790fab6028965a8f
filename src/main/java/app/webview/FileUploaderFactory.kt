package app.webview

import android.content.Context
import android.webkit.WebChromeClient
import com.pridalio.android.gamebase.webview.WebViewActivity
import com.pridalio.android.gamebase.webview.uploader.CameraCaptureUploader
import com.pridalio.android.gamebase.webview.uploader.FileUploader
import com.pridalio.android.gamebase.webview.uploader.MediaUploader

internal class FileUploaderFactory {
    companion object {
        fun createFileUploader(
            context: Context,
            fileChooserParams: WebChromeClient.FileChooserParams?,
            uploadListener: WebViewActivity.UploadListener,
            onShowPermissionError: WebViewActivity.PermissionErrorListener
        ): FileUploader {
            // Branches run in order, so a capture input never reaches the accept-type check.
            return when {
                // Without chooser params nothing is known about the input, so the document picker
                // is used.
                fileChooserParams == null -> {
                    DocumentFileUploader(context, uploadListener, onShowPermissionError)
                }

                fileChooserParams.isCaptureEnabled -> {
                    // Use the capture uploader when the file input element has a capture attribute.
                    CameraCaptureUploader(context, uploadListener, onShowPermissionError)
                }

                else -> {
                    val acceptsTypes = fileChooserParams.acceptTypes
                    // An empty accept list counts as media-only, since acceptsOnlyMediaTypes
                    // returns true for it.
                    if (FileAcceptUtils.acceptsOnlyMediaTypes(acceptsTypes)) {
                        // Use the media uploader when the file input element accepts only
                        // image, video or audio mime types or extensions of such mime types.
                        MediaUploader(context, uploadListener, onShowPermissionError)
                    } else {
                        DocumentFileUploader(context, uploadListener, onShowPermissionError)
                    }
                }
            }
        }
    }
}
