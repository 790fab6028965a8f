/*
 * Tests the order in which the logger's settings are looked up: the manifest's metadata first,
 * then the app's resources, then the defaults. The plain application context has neither, so it
 * shows the defaults. A wrapper with faked resources shows the resource values. Putting metadata
 * into the shared package info then shows the manifest winning over those same resources.
 */
package alrizo

import android.content.ContextWrapper
import android.content.res.Resources
import android.os.Bundle
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import servicezone.ServiceZone

@RunWith(RobolectricTestRunner::class)
class ConfigReaderTest {
    private val context = RuntimeEnvironment.getApplication()

    // An app whose resources hold the logger's values (the library ships none of them).
    private val appWithResources = object : ContextWrapper(context) {
        // The values' positions give the fake resource ids: position plus one, so a found name
        // never gets id 0.
        private val values = listOf<Pair<String, Any>>(
            "gamebase_toast_logger_app_key" to "resource-key",
            "gamebase_toast_logger_enable_crash_reporter" to false,
            "gamebase_toast_logger_service_zone" to "beta"
        )
        private val resources = @Suppress("DEPRECATION") object : Resources(context.assets, context.resources.displayMetrics, context.resources.configuration) {
            // A missing name yields -1 + 1 = 0, the id the resource lookup treats as not found.
            // "gamebase_toast_logger_service_zone" sits at index 2, so it yields id 3, and
            // getString(3) reads values[2], "beta".
            override fun getIdentifier(name: String, defType: String?, defPackage: String?) = values.indexOfFirst { it.first == name } + 1
            override fun getString(id: Int) = values[id - 1].second as String
            override fun getBoolean(id: Int) = values[id - 1].second as Boolean
        }

        override fun getResources() = resources
    }

    private fun setManifest(metaData: Bundle) {
        // Replaces the whole metadata bundle of the app's package info. The wrapper's package
        // manager is the base context's, so this reaches appWithResources as well.
        shadowOf(context.packageManager).getInternalMutablePackageInfo(context.packageName).applicationInfo!!.metaData = metaData
    }

    @Test
    fun readsTheManifestFirstThenTheResourcesElseTheDefaults() {
        // Without any setting, the app key is null and comes with an error of code 3, while the
        // crash reporter defaults to on and the zone to REAL.
        assertNull(ConfigReader.getAppKey(context).first)
        assertEquals(3, ConfigReader.getAppKey(context).second?.code)
        assertTrue(ConfigReader.isCrashReporterEnabled(context))
        assertEquals(ServiceZone.REAL, ConfigReader.getServiceZone(context))

        assertEquals("resource-key" to null, ConfigReader.getAppKey(appWithResources))
        assertEquals(false, ConfigReader.isCrashReporterEnabled(appWithResources))
        assertEquals(ServiceZone.BETA, ConfigReader.getServiceZone(appWithResources))

        // Must come after the resource checks, because the metadata stays in place for the rest of
        // the test.
        setManifest(Bundle().apply {
            putString("gamebase_toast_logger_app_key", "manifest-key")
            putBoolean("gamebase_toast_logger_enable_crash_reporter", true)
            putString("gamebase_toast_logger_service_zone", "alpha")
        })
        assertEquals("manifest-key" to null, ConfigReader.getAppKey(appWithResources))
        assertEquals(true, ConfigReader.isCrashReporterEnabled(appWithResources))
        assertEquals(ServiceZone.ALPHA, ConfigReader.getServiceZone(appWithResources))
    }
}
