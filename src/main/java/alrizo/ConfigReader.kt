/*
 * Reads the logger's app key, crash-reporter flag and service zone from manifest metadata, falling
 * back to app resources under the same key when the manifest read does not succeed. The public
 * getters only delegate to the private readers, and nothing is cached, so every call reads the
 * sources again. The app key comes back as a value and error pair, while the flag and the zone
 * always yield a usable value, with true and REAL as the defaults.
 */
package alrizo

import android.content.Context
import com.pridalio.android.gamebase.base.GamebaseException
import com.pridalio.android.gamebase.base.log.Logger
import com.pridalio.android.gamebase.base.util.Resource
import com.pridalio.android.gamebase.base.util.getManifestBoolean
import com.pridalio.android.gamebase.base.util.getManifestString
import com.pridalio.android.gamebase.base.util.getResourceBoolean
import com.pridalio.android.gamebase.base.util.getResourceString
import com.pridalio.android.gamebase.base.util.readManifestValue
import com.pridalio.android.gamebase.base.util.readResource
import util.ErrorChecker
import servicezone.ServiceZone

object ConfigReader {
    fun getAppKey(context: Context): Pair<String?, GamebaseException?> {
        return readAppKey(context)
    }

    fun isCrashReporterEnabled(context: Context): Boolean {
        return readCrashReporterEnabled(context)
    }

    fun getServiceZone(context: Context): ServiceZone {
        return readServiceZone(context)
    }

    private fun readAppKey(context: Context): Pair<String?, GamebaseException?> {
        val (appKey, err) = getManifestString(context, "gamebase_toast_logger_app_key", null, false)

        // Only a failed manifest read reaches the resource lookup, and the resource result, error
        // included, is returned unchanged.
        if (!ErrorChecker.isSuccess(err)) {
            return getResourceString(context, "gamebase_toast_logger_app_key", null, false)
        }

        // A successful manifest read can still carry a null key, which is why the caller checks
        // for null separately.
        return appKey to err
    }

    private fun readCrashReporterEnabled(context: Context): Boolean {
        val (enableCrashReporter, err) = getManifestBoolean(context, "gamebase_toast_logger_enable_crash_reporter", true, false)

        if (ErrorChecker.isSuccess(err)) {
            return enableCrashReporter
        }

        // The resource read's error is dropped and only its value is used, with true passed as its
        // default.
        return getResourceBoolean(context, "gamebase_toast_logger_enable_crash_reporter", true, false).first
    }

    private fun readServiceZone(context: Context): ServiceZone {
        // Any manifest result other than a StringResource triggers the resource lookup under the
        // same key.
        val serviceZoneRes = readManifestValue(context, Resource.StringResource("gamebase_toast_logger_service_zone"), false)
            .let { resource ->
                if(resource !is Resource.StringResource)
                    readResource(context, Resource.StringResource("gamebase_toast_logger_service_zone"), false)
                else {
                    resource
                }
            }

        // When neither source gives a StringResource, the zone becomes REAL and a verbose log
        // records it.
        return if( serviceZoneRes is Resource.StringResource ) {
            try {
                // Uppercased as initialize does; any conversion failure falls back to REAL.
                ServiceZone.toServiceZone(serviceZoneRes.value.uppercase(), ServiceZone.REAL)
            }
            catch (e: Exception) {
                Logger.v("GamebaseAlriZo", "Fail to convert ${serviceZoneRes.value} to ServiceZone : ${e.message}")
                ServiceZone.REAL
            }
        }
        else {
            Logger.v("GamebaseAlriZo", "The define of the service zone is not exist. 'gamebase_toast_logger_service_zone'. Set 'ServiceZone = REAL' by default.")
            ServiceZone.REAL
        }
    }
}
