package com.pridalio.android.gamebase.base.util

import android.app.Activity
import android.app.Fragment
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.os.Process
import com.pridalio.android.gamebase.base.GamebaseError
import com.pridalio.android.gamebase.base.GamebaseException
import com.pridalio.android.gamebase.base.activity.SimplePermissionsActivity

/**
 * The app's runtime permissions: whether one is declared and granted, and a request whose end
 * reaches a listener. The request goes through SimplePermissionsActivity, started by a fragment
 * without a view that the request adds to the caller's activity, so that the result comes back
 * to the fragment rather than to the game's activity.
 */
object PermissionsUtil {
    private const val DOMAIN = "com.pridalio.android.gamebase.base.util.PermissionsUtil"
    private const val REQUEST_CODE = 12

    interface RequestPermissionsListener {
        /** The user answered; the caller checks what is granted now. */
        fun onFinished()

        fun onError(error: GamebaseException?)
    }

    @JvmStatic
    fun isDeclaredInManifest(context: Context, permission: String): Boolean = try {
        context.packageManager.getPackageInfo(context.packageName, PackageManager.GET_PERMISSIONS)
            .requestedPermissions?.contains(permission) == true
    } catch (e: PackageManager.NameNotFoundException) {
        false
    }

    @JvmStatic
    fun isGranted(context: Context, permission: String): Boolean =
        context.checkPermission(permission, Process.myPid(), Process.myUid()) == PackageManager.PERMISSION_GRANTED

    /** Asks the user for [permissions]; [listener] hears when the user answered. */
    @JvmStatic
    @Suppress("DEPRECATION")
    fun requestPermissions(activity: Activity, permissions: List<String>, listener: RequestPermissionsListener) {
        try {
            val fragment = RequestFragment().also {
                it.permissions = permissions.toTypedArray()
                it.listener = listener
            }
            activity.fragmentManager.beginTransaction().add(fragment, DOMAIN).commitAllowingStateLoss()
        } catch (e: Exception) {
            listener.onError(GamebaseError.newErrorWithAppendMessage(DOMAIN, 5, "The permission request could not start.", e))
        }
    }

    /** Starts the request and hands its end to the listener, then removes itself. */
    @Suppress("DEPRECATION")
    class RequestFragment : Fragment() {
        internal var permissions: Array<String> = emptyArray()
        internal var listener: RequestPermissionsListener? = null

        override fun onCreate(savedInstanceState: Bundle?) {
            super.onCreate(savedInstanceState)
            // A fragment the system re-created has lost its listener: nobody waits for it.
            if (listener == null) return remove()
            val intent = Intent(activity, SimplePermissionsActivity::class.java)
                .putExtra(SimplePermissionsActivity.EXTRA_PERMISSIONS, permissions)
                .putExtra(SimplePermissionsActivity.EXTRA_REQUEST_CODE, REQUEST_CODE)
            startActivityForResult(intent, REQUEST_CODE)
        }

        override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
            if (requestCode != REQUEST_CODE) return
            listener?.onFinished()
            listener = null
            remove()
        }

        private fun remove() {
            fragmentManager?.beginTransaction()?.remove(this)?.commitAllowingStateLoss()
        }
    }
}
