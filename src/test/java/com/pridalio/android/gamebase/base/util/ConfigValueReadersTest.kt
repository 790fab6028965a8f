/*
 * Tests the readers of manifest meta-data and app resources. Each returns a pair of the value
 * found and an error. A declared value comes back with a null error. A missing key gives the
 * caller's default with an error of code 3, and a blank manifest string also falls back to the
 * default. readManifestValue is the lower-level reader, and it answers the shared
 * Resource.NotFound object for an absent key.
 */
package com.pridalio.android.gamebase.base.util

import android.content.Context
import android.content.ContextWrapper
import android.os.Bundle
import org.robolectric.RuntimeEnvironment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ConfigValueReadersTest {
    private val context: Context = RuntimeEnvironment.getApplication()

    @Test
    fun manifestReadersReturnDeclaredValuesAndReportMissingOnes() {
        // Robolectric's package info stands for the installed app, so the manifest readers find
        // this bundle as the application's meta-data.
        shadowOf(context.packageManager).getInternalMutablePackageInfo(context.packageName).applicationInfo!!.metaData =
            Bundle().apply {
                putString("app_key", "key-1")
                putString("blank_key", "  ")
                putBoolean("flag", false)
            }

        assertEquals("key-1" to null, getManifestString(context, "app_key", "default"))
        // A stored false wins over the default true, so a false value is not taken as missing.
        assertEquals(false to null, getManifestBoolean(context, "flag", true))

        val (missing, error) = getManifestString(context, "absent", null)
        assertNull(missing)
        assertEquals(3, error?.code)
        // The value is whitespace only, so the reader gives the default instead.
        assertEquals("default", getManifestString(context, "blank_key", "default").first)
        // A missing boolean gives the default true together with a non-null error.
        assertTrue(getManifestBoolean(context, "absent", true).let { it.first && it.second != null })
        // Identity check: absence is reported as the shared NotFound object, not as a new value.
        assertTrue(readManifestValue(context, Resource.StringResource("absent")) === Resource.NotFound)
    }

    @Test
    fun resourceReadersReturnDeclaredValuesAndReportMissingOnes() {
        // The framework's resources stand for an app's: the readers look in the context's package.
        val frameworkPackage = object : ContextWrapper(context) {
            override fun getPackageName() = "android"
        }

        val (ok, noError) = getResourceString(frameworkPackage, "ok", null)
        // The name "ok" resolves in the framework package to the same text as android.R.string.ok.
        assertEquals(context.getString(android.R.string.ok), ok)
        assertNull(noError)

        // An unknown name yields the fallback and error code 3, as a missing manifest key does.
        val (missing, error) = getResourceString(frameworkPackage, "no_such_string", "fallback")
        assertEquals("fallback", missing)
        assertEquals(3, error?.code)
        val (flag, flagError) = getResourceBoolean(frameworkPackage, "no_such_bool", true)
        assertTrue(flag)
        assertFalse(flagError == null)
    }
}
