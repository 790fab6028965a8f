/*
 * Base class for uploaders that answer a WebView file-chooser request. It holds the app context,
 * the two listeners and the FileProvider authority, which is resolved once at construction. A
 * subclass handles a request through `startFileChooser`, then `onRequestPermissionsResult` if it
 * asked for a permission, then `onActivityResult`. `onDismiss` runs separately on an IO coroutine
 * and moves leftover `FILE_PREFIX` images from the app's Pictures directory into shared media
 * storage.
 */
package com.pridalio.android.gamebase.webview.uploader

import android.app.Activity
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.webkit.ValueCallback
import android.webkit.WebChromeClient

import androidx.core.content.FileProvider

import com.pridalio.android.gamebase.base.log.Logger
import com.pridalio.android.gamebase.webview.WebViewActivity

import app.util2.AppScope

import media.MediaStoreUtils

import kotlinx.coroutines.Dispatchers

/**
 * 파일을 업로드하는 업로더 클래스.
 */
abstract class FileUploader constructor(
    val appContext: Context,
    val uploadListener: WebViewActivity.UploadListener,
    val permissionErrorListener: WebViewActivity.PermissionErrorListener
) {
    companion object {
        const val TAG = "FileUploader"

        /**
         * Captured files are named with this prefix, and `onDismiss` only touches files that start
         * with it.
         */
        const val FILE_PREFIX = "img_gamebase_"
    }

    /**
     * Resolved during construction. If the app declares no `FileProvider` component,
     * `getProviderInfo` throws and no uploader can be created.
     */
    val authority = queryAuthority(appContext)

    // Authority of the FileProvider declared by this app.
    private fun queryAuthority(context: Context): String {
        // The lookup matches the `FileProvider` class itself, registered under this app's own
        // package.
        val name = ComponentName(context, FileProvider::class.java)
        val providerInfo = context.getPackageManager()
            .getProviderInfo(name, PackageManager.GET_META_DATA)
        return providerInfo.authority
    }

    abstract fun startFileChooser(
        activity: Activity,
        filePathCallback: ValueCallback<Array<Uri>>?,
        fileChooserParams: WebChromeClient.FileChooserParams?
    )

    abstract fun onRequestPermissionsResult(
        activity: Activity,
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    )

    abstract fun onActivityResult(
        requestCode: Int,
        resultCode: Int,
        data: Intent?,
        filePathCallback: ValueCallback<Array<Uri>>?
    )

    /**
     * Returns at once; the copying runs later on `Dispatchers.IO`.
     */
    fun onDismiss(context: Context) {
        Logger.d(TAG, "onDismiss()")

        AppScope.launchOn(Dispatchers.IO) job@{
            if (Environment.getExternalStorageState() != Environment.MEDIA_MOUNTED) {
                Logger.w(TAG, "Media not mounted, can not access to External storage.")
                return@job
            }

            // A null directory (storage unavailable) ends the job without copying.
            val outUploadedDir = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES) ?: return@job
            outUploadedDir.listFiles()
                ?.filter {
                    it.name.startsWith(FILE_PREFIX)
                }?.forEach {
                    // On Q and later, a file is deleted only after a successful MediaStore copy,
                    // so a failed copy leaves it to be tried on the next dismiss. Below Q the file
                    // is copied to the gallery and kept.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        if (MediaStoreUtils.copyToMediaStore(context, it, authority)) {
                            Logger.d(TAG, "Copy to mediaStore success. remove temp file ${it.name}")
                            it.delete()
                        }
                    } else {
                        MediaStoreUtils.copyToGallery(it, context)
                    }
                }
        }
    }
}
