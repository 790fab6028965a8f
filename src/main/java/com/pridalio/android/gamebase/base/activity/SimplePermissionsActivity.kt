/*
 * Asks for the runtime permissions listed in the launching intent and returns the outcome to the
 * caller. The request code comes from the extras and defaults to 11. The matching callback packs
 * the permissions and grant results into a RESULT_OK intent and finishes. A missing permission
 * array finishes at once with an empty result intent.
 */
package com.pridalio.android.gamebase.base.activity

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.os.Bundle
import com.pridalio.android.gamebase.R
import com.pridalio.android.gamebase.base.log.Logger

class SimplePermissionsActivity : Activity() {
    var requestCode = 11

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_get_permissions)

        Logger.d("SimplePermissionsActivity", "SimplePermissionsActivity.onCreate()")

        val permissions = intent.getStringArrayExtra(EXTRA_PERMISSIONS)
        requestCode = intent.getIntExtra(EXTRA_REQUEST_CODE, 11)
        if (permissions != null) {
            requestPermissions(permissions, requestCode)
        } else {
            finishWithResult(null, null)
        }
    }

    /**
     * super is not called, so the lint warning is suppressed.
     */
    @SuppressLint("MissingSuperCall")
    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        Logger.d("SimplePermissionsActivity", "onRequestPermissionResult requestCode $requestCode")
        // Callbacks with another request code are ignored, and the activity stays open.
        if (requestCode == this.requestCode) {
            finishWithResult(permissions, grantResults)
        }
    }

    private fun finishWithResult(permissions: Array<out String>?, grantResults: IntArray?) {
        val intent = Intent()
        permissions?.let {
            intent.putExtra(EXTRA_PERMISSIONS, permissions)
        }
        grantResults?.let {
            intent.putExtra(EXTRA_GRANT_RESULTS, grantResults)
        }
        // RESULT_OK is returned even when nothing was requested or granted, so callers must check
        // the grant results extra.
        setResult(RESULT_OK, intent)
        finish()
    }

    companion object {
        const val EXTRA_PERMISSIONS = "permissions"
        const val EXTRA_REQUEST_CODE = "requestCode"
        const val EXTRA_GRANT_RESULTS = "grantResults"
    }
}
