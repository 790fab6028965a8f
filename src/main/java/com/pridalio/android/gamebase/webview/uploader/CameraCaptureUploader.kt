/*
 * Takes a photo with the device camera in answer to a web page's file-chooser request and returns
 * it to the WebView as a content URI. `startFileChooser` first checks that a camera exists, then
 * checks the permission. If the permission must be requested, the flow resumes in
 * `onRequestPermissionsResult`. Both paths create a FileProvider URI before launching the camera,
 * so `pendingUri` is already set when `onActivityResult` arrives for request code 38602. On
 * success the photo file stays in the app's Pictures directory, where `onDismiss` in the base
 * class later copies it.
 */
package com.pridalio.android.gamebase.webview.uploader

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Environment
import android.provider.MediaStore
import android.webkit.ValueCallback
import android.webkit.WebChromeClient

import androidx.core.content.FileProvider

import com.pridalio.android.gamebase.base.log.Logger
import com.pridalio.android.gamebase.base.util.PermissionsUtil
import com.pridalio.android.gamebase.webview.WebViewActivity

import app.webview.PermissionRequester

import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

internal class CameraCaptureUploader(
    context: Context,
    uploadListener: WebViewActivity.UploadListener,
    permissionErrorListener: WebViewActivity.PermissionErrorListener
) : FileUploader(context, uploadListener, permissionErrorListener) {
    companion object {
        const val TAG = "CameraCaptureUploader"
    }

    /**
     * Set by `createImageUri` just before each launch and read back in `onActivityResult`, because
     * the camera app writes to this URI rather than returning the image in the result intent.
     */
    private var pendingUri: Uri? = null
    /**
     * The same file `pendingUri` points to. It is deleted only when the capture is not confirmed;
     * after a successful capture it is kept for `onDismiss`.
     */
    private var tempFile: File? = null

    /**
     * Stored so that the asynchronous permission-result path can still answer the page's callback.
     * `onActivityResult` uses the callback passed to it instead.
     */
    private var filePathCallback: ValueCallback<Array<Uri>>? = null

    /**
     * `EXTRA_OUTPUT` makes the camera app write the full image to `imageUri`, and the grant flags
     * let it write through the FileProvider URI. The request code here must match the branch in
     * `onActivityResult`.
     */
    private fun launchCamera(activity: Activity, imageUri: Uri?) {
        val intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
        intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri)
        intent.addFlags(
            Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION
        )
        // Camera capture request code
        activity.startActivityForResult(intent, 38602)
    }

    /**
     * Passing null to the callback reports that no file was chosen, and `onFinished` ends the
     * upload on the listener side.
     */
    private fun finishWithCancel(filePathCallback: ValueCallback<Array<Uri>>?) {
        filePathCallback?.onReceiveValue(null)
        uploadListener.onFinished()
    }

    /**
     * Only one permission is requested, so only the first result is checked. An empty array, as
     * from an interrupted request, counts as denied.
     */
    private fun isCameraPermissionGranted(grantResults: IntArray): Boolean {
        return grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED
    }

    override fun startFileChooser(
        activity: Activity,
        filePathCallback: ValueCallback<Array<Uri>>?,
        fileChooserParams: WebChromeClient.FileChooserParams?
    ) {
        // Without any camera, the error reports the feature name, and the chooser is cancelled
        // before the callback is stored.
        if (hasCamera().not()) {
            Logger.d(TAG, "CAMERA not exist")
            permissionErrorListener.onPermissionError(PackageManager.FEATURE_CAMERA_ANY)
            finishWithCancel(filePathCallback)
            return
        }

        Logger.d(TAG, "CameraCaptureUploader.upload()")
        // Stored before the permission check so that a later `onRequestPermissionsResult` can
        // cancel or finish the same request.
        this.filePathCallback = filePathCallback

        if (checkCameraPermission(activity)) {
            pendingUri = createImageUri(activity)

            // Null means external storage was not mounted, so there is no file for the camera to
            // write to.
            if (pendingUri == null) {
                Logger.w(TAG, "external storage is currently not available.")
                finishWithCancel(filePathCallback)
                return
            }

            launchCamera(activity, pendingUri)
        } else {
            // Camera permission request code
            PermissionRequester.requestPermissions(
                activity,
                arrayOf(android.Manifest.permission.CAMERA),
                PermissionRequester.REQUEST_CODE
            )
        }
    }

    override fun onRequestPermissionsResult(
        activity: Activity,
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        // Results for other request codes belong to other requests and are left untouched.
        if (requestCode != PermissionRequester.REQUEST_CODE) {
            return
        }

        // The grant path repeats the URI creation and launch from `startFileChooser`.
        if (isCameraPermissionGranted(grantResults)) {
            Logger.d(TAG, "onRequestPermissionResult: cameraPermissionGranted!")
            pendingUri = createImageUri(activity)

            if (pendingUri == null) {
                Logger.w(TAG, "external storage is currently not available.")
                finishWithCancel(filePathCallback)
                return
            }

            launchCamera(activity, pendingUri)
        } else {
            // On denial, the permission name is reported and the page's request is cancelled.
            permissionErrorListener.onPermissionError(android.Manifest.permission.CAMERA)
            finishWithCancel(filePathCallback)
        }
    }

    override fun onActivityResult(
        requestCode: Int,
        resultCode: Int,
        data: Intent?,
        filePathCallback: ValueCallback<Array<Uri>>?
    ) {
        when (requestCode) {
            38602 -> {
                // Any result other than OK, such as the user backing out, cancels the request and
                // removes the file reserved for the capture.
                if (resultCode != Activity.RESULT_OK) {
                    finishWithCancel(filePathCallback)
                    Logger.d(TAG, "Upload cancel. remove temp file $pendingUri")
                    tempFile?.delete()
                    tempFile = null
                    return
                }

                // On OK, the URI prepared before launch is delivered as a one-element array.
                val imageUri = pendingUri
                if (imageUri == null) {
                    filePathCallback?.onReceiveValue(null)
                } else {
                    if (filePathCallback != null) {
                        filePathCallback.onReceiveValue(arrayOf(imageUri))
                    }
                }
                // Reached on both branches, so the listener is told the upload finished even when
                // no URI was available.
                uploadListener.onFinished()
            }

            else -> {
                // do nothing.
            }
        }
    }

    private fun createImageUri(activity: Context): Uri? {
        // `Locale.US` keeps the timestamp digits ASCII whatever the device locale is. This yields
        // names such as `FILE_PREFIX` + yyyyMMdd_HHmmss + ".jpg".
        val timeStamp = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(Date())
        val imageFileName = "$FILE_PREFIX$timeStamp.jpg"

        if (Environment.getExternalStorageState() == Environment.MEDIA_MOUNTED) {
            // This is the app-specific Pictures directory, the same one `onDismiss` scans for
            // `FILE_PREFIX` files.
            val dir = activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES)
            val imageFile = File(dir, imageFileName)
            Logger.d(TAG, "create File ${imageFile.absolutePath}")
            tempFile = imageFile

            // The file does not need to exist yet, because the camera app creates it through this
            // URI.
            return FileProvider.getUriForFile(activity, authority, imageFile)
        }

        return null
    }

    // The camera can be launched when the app does not declare the permission or it is granted.
    private fun checkCameraPermission(activity: Context): Boolean {
        if (PermissionsUtil.isDeclaredInManifest(activity, android.Manifest.permission.CAMERA).not()) {
            return true
        }

        if (PermissionsUtil.isGranted(activity, android.Manifest.permission.CAMERA)) {
            return true
        }

        return false
    }

    private fun hasCamera(): Boolean {
        // `FEATURE_CAMERA_ANY` is true for a front, back or external camera.
        return appContext.packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY)
    }
}
