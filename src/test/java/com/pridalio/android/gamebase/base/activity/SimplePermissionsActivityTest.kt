/*
 * Tests that SimplePermissionsActivity asks for the permissions and the request code it gets in
 * its starting intent. It finishes with RESULT_OK only when a result comes back for that same
 * request code, and the result intent echoes the permissions and their grant results. An intent
 * with no permissions makes it finish at once.
 */
package com.pridalio.android.gamebase.base.activity

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SimplePermissionsActivityTest {
    @Test
    fun asksForTheGivenPermissionsAndReturnsTheirGrantResults() {
        val permissions = arrayOf(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO)
        val intent = Intent()
            .putExtra(SimplePermissionsActivity.EXTRA_PERMISSIONS, permissions)
            .putExtra(SimplePermissionsActivity.EXTRA_REQUEST_CODE, 5)
        // setup() takes the activity through create, start and resume, so the request must already
        // have been made when it returns.
        val activity = Robolectric.buildActivity(SimplePermissionsActivity::class.java, intent).setup().get()

        val asked = shadowOf(activity).lastRequestedPermission
        assertEquals(5, asked.requestCode)
        assertArrayEquals(permissions, asked.requestedPermissions)

        val grants = intArrayOf(PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED)
        // Code 4 is not the 5 the intent asked with, so this result must be ignored.
        activity.onRequestPermissionsResult(4, permissions, grants)
        assertTrue("another request code leaves it open", !activity.isFinishing)

        // Only the result for code 5 closes the activity.
        activity.onRequestPermissionsResult(5, permissions, grants)
        assertTrue(activity.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        val result = shadowOf(activity).resultIntent
        // The result hands back the same arrays, in order, so the caller can pair each permission
        // with its grant.
        assertArrayEquals(permissions, result.getStringArrayExtra(SimplePermissionsActivity.EXTRA_PERMISSIONS))
        assertArrayEquals(grants, result.getIntArrayExtra(SimplePermissionsActivity.EXTRA_GRANT_RESULTS))
    }

    @Test
    fun withoutPermissionsItReturnsAtOnce() {
        // A bare intent carries no EXTRA_PERMISSIONS, so there is nothing to ask for.
        val activity = Robolectric.buildActivity(SimplePermissionsActivity::class.java, Intent()).setup().get()
        assertTrue(activity.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
    }
}
