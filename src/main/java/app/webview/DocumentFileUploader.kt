package app.webview

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import com.pridalio.android.gamebase.base.log.Logger
import com.pridalio.android.gamebase.webview.WebViewActivity
import com.pridalio.android.gamebase.webview.uploader.FileUploader
import media.MediaStoreUtils

internal class DocumentFileUploader(
    context: Context,
    uploadListener: WebViewActivity.UploadListener,
    onShowPermissionError: WebViewActivity.PermissionErrorListener
) : FileUploader(
    context, uploadListener, onShowPermissionError
) {

    // Opens the system document picker for the accepted mime types.
    override fun startFileChooser(
        activity: Activity,
        filePathCallback: ValueCallback<Array<Uri>>?,
        params: WebChromeClient.FileChooserParams?
    ) {
        Logger.d("FileUploader", "StorageUploader.upload()")

        val mimeTypes: Collection<String> = MediaStoreUtils.getMimeTypes(params)
        // Multiple selection only when the page asked for MODE_OPEN_MULTIPLE; null params allow a
        // single file.
        val allowMultiple = (params != null
            && params.mode == WebChromeClient.FileChooserParams.MODE_OPEN_MULTIPLE)

        val intent = Intent(Intent.ACTION_OPEN_DOCUMENT)
        intent.addCategory(Intent.CATEGORY_OPENABLE)
        // The wildcard type lets EXTRA_MIME_TYPES narrow the choice; with no accepted types every
        // file is offered.
        intent.setType("*/*")
        if (mimeTypes.isNotEmpty()) {
            intent.putExtra(Intent.EXTRA_MIME_TYPES, mimeTypes.toTypedArray<String>())
        }
        if (allowMultiple) {
            intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true)
        }
        // onActivityResult() only handles the result when it comes back under ACTIVITY_RESULT_CODE.
        activity.startActivityForResult(intent, ACTIVITY_RESULT_CODE)
    }

    // Hands the picked documents to the page and reports the upload as finished.
    override fun onActivityResult(
        requestCode: Int,
        resultCode: Int,
        data: Intent?,
        filePathCallback: ValueCallback<Array<Uri>>?
    ) {
        // For other request codes neither the page callback nor uploadListener.onFinished() is called.
        if (requestCode == ACTIVITY_RESULT_CODE) {
            if (resultCode != Activity.RESULT_OK || data == null) {
                // When the user cancels file selection, we call onReceiveValue() with null
                // to inform the current page that file selection has been canceled.
                filePathCallback?.onReceiveValue(null)
                uploadListener.onFinished()
                return
            }

            // files may be null; it is handed to the page unchanged, and onFinished() still runs.
            val files: Array<Uri>? = MediaStoreUtils.parseUris(data.clipData, resultCode, data)
            filePathCallback?.onReceiveValue(files)
            uploadListener.onFinished()
        }
    }

    // No permissions are needed for the document picker.
    override fun onRequestPermissionsResult(
        activity: Activity,
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
    }

    companion object {
        private const val ACTIVITY_RESULT_CODE = 38601
    }
}
