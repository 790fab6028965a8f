/*
 * Starts SimplePermissionsActivity with the permissions and request code as extras. Because it
 * uses startActivityForResult with that same code, any result comes back to the calling activity
 * under it.
 */
package app.webview

import android.app.Activity
import android.content.Intent
import com.pridalio.android.gamebase.base.activity.SimplePermissionsActivity

internal object PermissionRequester {
    const val REQUEST_CODE = 10
    fun requestPermissions(activity: Activity, permissions: Array<String>, requestCode: Int) {
        val requesterIntent = Intent(activity, SimplePermissionsActivity::class.java)
        requesterIntent.putExtra("permissions", permissions)
        requesterIntent.putExtra("requestCode", requestCode)
        activity.startActivityForResult(requesterIntent, requestCode)
    }
}
