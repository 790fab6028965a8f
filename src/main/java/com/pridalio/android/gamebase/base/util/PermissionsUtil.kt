package com.pridalio.android.gamebase.base.util

import android.app.Activity
import android.app.Fragment
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.os.Process
import com.pridalio.android.gamebase.base.GamebaseError
import com.pridalio.android.gamebase.base.GamebaseException

/**
 * The app's runtime permissions: whether one is declared and granted, and a request whose end
 * reaches a listener (through a fragment without a view that the request adds to the activity).
 */
object PermissionsUtil {
    private const val DOMAIN = "com.pridalio.android.gamebase.base.util.PermissionsUtil"
    private const val REQUEST_CODE = 12

    interface RequestPermissionsListener {
        /** The request ended; the caller reads whether each permission was granted. */
        fun onFinished()

        fun onError(error: GamebaseException?)
    }

    @JvmStatic
    fun isDeclaredInManifest(context: Context, permission: String): Boolean = try {
        @Suppress("DEPRECATION")
        context.packageManager.getPackageInfo(context.packageName, PackageManager.GET_PERMISSIONS)
            .requestedPermissions?.contains(permission) == true
    } catch (e: PackageManager.NameNotFoundException) {
        false
    }

    @JvmStatic
    fun isGranted(context: Context, permission: String): Boolean =
        context.checkPermission(permission, Process.myPid(), Process.myUid()) == PackageManager.PERMISSION_GRANTED

    /** Asks the user for the permissions not yet granted; the listener hears when it ended. */
    @JvmStatic
    fun requestPermissions(activity: Activity, permissions: List<String>, listener: RequestPermissionsListener) {
        val missing = permissions.filterNot { isGranted(activity, it) }
        if (missing.isEmpty() || Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            listener.onFinished()
            return
        }
        try {
            val fragment = RequestFragment().apply { this.permissions = missing.toTypedArray(); this.listener = listener }
            @Suppress("DEPRECATION")
            activity.fragmentManager.beginTransaction().add(fragment, DOMAIN).commitAllowingStateLoss()
        } catch (e: Exception) {
            listener.onError(GamebaseError.newErrorWithAppendMessage(DOMAIN, 5, "The permission request failed.", e))
        }
    }

    @Suppress("DEPRECATION")
    class RequestFragment : Fragment() {
        internal var permissions: Array<String> = emptyArray()
        internal var listener: RequestPermissionsListener? = null

        override fun onCreate(savedInstanceState: android.os.Bundle?) {
            super.onCreate(savedInstanceState)
            if (listener == null) finish() else requestPermissions(permissions, REQUEST_CODE)
        }

        override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
            if (requestCode != REQUEST_CODE) return
            listener?.onFinished()
            listener = null
            finish()
        }

        private fun finish() {
            fragmentManager?.beginTransaction()?.remove(this)?.commitAllowingStateLoss()
        }
    }
}
