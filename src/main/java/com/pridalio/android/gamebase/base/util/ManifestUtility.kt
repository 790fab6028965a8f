/*
 * Reads typed values from the app's manifest meta-data. Each public getter wraps a name in a
 * Resource, readManifestValue fetches the Bundle via readMetaData and returns a filled Resource or
 * NotFound, and the getter unwraps that into a value-and-error pair. Any failure yields the
 * caller's default plus a GamebaseException, and verbose only gates logging.
 */
package com.pridalio.android.gamebase.base.util

import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle

import com.pridalio.android.gamebase.base.GamebaseError
import com.pridalio.android.gamebase.base.GamebaseException
import com.pridalio.android.gamebase.base.log.Logger

private val errorLog = { name: String -> "Failed to read '$name' from meta-data." }

@Suppress("DEPRECATION")
@SuppressLint("InlinedApi")
private fun readMetaData(context: Context): Bundle {
    // API 33 added the getApplicationInfo overload that takes a flags object, while older levels
    // take int flags, which is why the deprecation warning is suppressed.
    val applicationInfo = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
        context.packageManager.getApplicationInfo(
            context.packageName,
            PackageManager.ApplicationInfoFlags.of(PackageManager.GET_META_DATA.toLong())
        )
    } else {
        context.packageManager.getApplicationInfo(
            context.packageName,
            PackageManager.GET_META_DATA
        )
    }
    // metaData is null when the app declares none, and returning it as a non-null Bundle then
    // throws; the catch in readManifestValue turns that into NotFound.
    return applicationInfo.metaData
}

internal fun readManifestValue(context: Context, res: Resource, verbose: Boolean = true): Resource {
    val name = res.name
    try {
        val metaData = readMetaData(context)

        if (metaData.containsKey(name) == false) {
            logWarning(name = name, verbose = verbose)
            return Resource.NotFound
        }

        // getString gives null for a value stored as another type, such as an integer, and that
        // null becomes an empty string; getBoolean likewise gives false for a non-boolean value.
        return when (res) {
            is Resource.StringResource -> Resource.StringResource(name, metaData.getString(name).orEmpty())
            is Resource.BooleanResource -> Resource.BooleanResource(name, metaData.getBoolean(name))
            else -> {
                logWarning(name = name, verbose = verbose)
                Resource.NotFound
            }
        }
    } catch (e: Exception) {
        if (verbose) e.printStackTrace()
        logWarning(name = name, verbose = verbose)
        return Resource.NotFound
    }
}

fun getManifestString(context: Context, name: String, defaultValue: String?, verbose: Boolean = true): Pair<String?, GamebaseException?> {
    val stringResource = readManifestValue(context, Resource.StringResource(name), verbose) as? Resource.StringResource
    // Blank text counts as absent, so a value of "  " returns defaultValue with an error, just as
    // a missing key does.
    return stringResource?.value?.takeIf { it.isNotBlank() }?.let {
        it to null
    } ?: run {
        logWarning(name = name, verbose = verbose)
        defaultValue to GamebaseError.newErrorWithAppendMessage(
            "com.pridalio.android.gamebase.base.util.ManifestUtility",
            3,
            errorLog(name)
        )
    }
}

fun getManifestBoolean(context: Context, name: String, defaultValue: Boolean, verbose: Boolean = true): Pair<Boolean, GamebaseException?> {
    val booleanResource = readManifestValue(context, Resource.BooleanResource(name), verbose) as? Resource.BooleanResource
    // The cast fails only for NotFound, so a stored false comes back as (false, null) and is not
    // replaced by the default.
    return booleanResource?.value?.let {
        it to null
    } ?: run {
        logWarning(name = name, verbose = verbose)
        defaultValue to GamebaseError.newErrorWithAppendMessage(
            "com.pridalio.android.gamebase.base.util.ManifestUtility",
            3,
            errorLog(name)
        )
    }
}

private fun logWarning(name: String, verbose: Boolean) {
    if (verbose) Logger.w("ManifestUtility", errorLog(name))
}
