/*
 * Lets a web page pick existing files for upload. It opens the system photo picker when one is
 * available and otherwise a document picker. MIME types come from the page's `FileChooserParams`
 * and narrow what either picker shows. Both pickers use request code 38601, so `onActivityResult`
 * parses the returned URIs the same way, for a single selection or for several through `clipData`.
 * No runtime permission is requested, so the permission callback does nothing.
 */
package com.pridalio.android.gamebase.webview.uploader

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.MediaStore
import android.webkit.ValueCallback
import android.webkit.WebChromeClient

import com.pridalio.android.gamebase.base.log.Logger
import com.pridalio.android.gamebase.webview.WebViewActivity

import media.MediaStoreUtils

import picker.PhotoPickerUtils

/**
 * PhotoPicker 를 사용하는 업로더
 */
internal class MediaUploader(
    context: Context,
    uploadListener: WebViewActivity.UploadListener,
    permissionErrorListener: WebViewActivity.PermissionErrorListener
) : FileUploader(context, uploadListener, permissionErrorListener) {
    companion object {
        const val TAG = "MediaUploader"
    }

    private var filePathCallback: ValueCallback<Array<Uri>>? = null
    /**
     * Holds the chooser intent built from the page's params. Only its MIME-type extra is read
     * later, by `createDocumentIntent`.
     */
    private var intent: Intent? = null

    private fun finishWithCancel(filePathCallback: ValueCallback<Array<Uri>>?) {
        filePathCallback?.onReceiveValue(null)
        uploadListener.onFinished()
    }

    private fun createDocumentIntent(): Intent {
        // This key is the value of `Intent.EXTRA_MIME_TYPES`, so it reads the list
        // `startFileChooser` put on the saved intent.
        val fileChooserCustomTypes = intent?.getStringArrayExtra("android.intent.extra.MIME_TYPES")

        return Intent(Intent.ACTION_OPEN_DOCUMENT).apply {
            addCategory(Intent.CATEGORY_OPENABLE)
            type = "*/*"
            if (fileChooserCustomTypes != null && fileChooserCustomTypes.isNotEmpty()) {
                putExtra(Intent.EXTRA_MIME_TYPES, fileChooserCustomTypes)
            }
        }
    }

    /**
     * 사진 첨부를 위한 팝업을 띄운다.
     *
     * @param activity 결과를 받을 activity
     * @param filePathCallback file for uploading.
     */
    override fun startFileChooser(
        activity: Activity,
        filePathCallback: ValueCallback<Array<Uri>>?,
        fileChooserParams: WebChromeClient.FileChooserParams?
    ) {
        Logger.d(TAG, "MediaUploader.upload()")
        this.filePathCallback = filePathCallback

        intent = fileChooserParams?.createIntent()
        // 외부에서 MIME 타입 제한이 있다면 그 제한을 그대로 사용.
        val fileChooserCustomTypes = MediaStoreUtils.getMimeTypes(fileChooserParams)
        if (fileChooserCustomTypes.isNotEmpty()) {
            intent?.putExtra(Intent.EXTRA_MIME_TYPES, fileChooserCustomTypes.toTypedArray())
        }

        if (PhotoPickerUtils.isAvailable(activity)) {
            Logger.i(TAG, "photoPicker is available.")
            // Both branches use the same request code so onActivityResult handles picker and
            // document results alike. The picker filters by one type, such as "image/*".
            val pickerIntent = Intent(MediaStore.ACTION_PICK_IMAGES).apply { fileChooserCustomTypes.singleOrNull()?.let { type = it } }
            activity.startActivityForResult(pickerIntent, 38601)
        } else {
            Logger.i(TAG, "photoPicker not available.")
            activity.startActivityForResult(createDocumentIntent(), 38601)
        }
    }

    /**
     * The pickers need no runtime permission, so there is nothing to handle.
     */
    override fun onRequestPermissionsResult(
        activity: Activity,
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) = Unit

    override fun onActivityResult(
        requestCode: Int,
        resultCode: Int,
        data: Intent?,
        filePathCallback: ValueCallback<Array<Uri>>?
    ) {
        when (requestCode) {
            38601 -> {
                if (resultCode == Activity.RESULT_OK && data != null) {
                    // `parseUris` receives `clipData` so that multi-select results give several
                    // URIs, while a single pick comes through `data`.
                    val result = MediaStoreUtils.parseUris(
                        data.clipData,
                        resultCode,
                        data
                    )
                    filePathCallback?.onReceiveValue(result)
                    uploadListener.onFinished()
                } else {
                    // Reached for a non-OK result or an OK result with no intent. Either way the
                    // page's request is cancelled.
                    finishWithCancel(filePathCallback)
                }
            }

            else -> {
                // do nothing.
            }
        }
    }
}
