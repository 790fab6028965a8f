/*
 * Reads typed values from the app's Android resources by name, with the same flow as the manifest
 * reader. The getters wrap a name in a Resource, and readResource resolves its id from the name
 * and type, then loads the value through the function-valued fields. The getters then unwrap the
 * result into a value-and-error pair. Failure at any step yields the caller's default and a
 * GamebaseException, while verbose only gates logging.
 */
package com.pridalio.android.gamebase.base.util

import android.content.Context
import android.content.res.Resources

import com.pridalio.android.gamebase.base.GamebaseError
import com.pridalio.android.gamebase.base.GamebaseException
import com.pridalio.android.gamebase.base.log.Logger

import app.util2.ResourceResolver

private val getResourceId: (context: Context, name: String, type: String) -> Int = { context: Context, name: String, type: String ->
    ResourceResolver.getResourceId(context, name, type)
}

private val getStringFromResources: (context: Context, resId: Int) -> String = { context: Context, resId: Int ->
    context.resources.getString(resId)
}

private val getBooleanFromResources: (context: Context, resId: Int) -> Boolean = { context: Context, resId: Int ->
    context.resources.getBoolean(resId)
}

private val errorLog = { name: String -> "Failed to read '$name' from resource." }

internal fun readResource(context: Context, res: Resource, verbose: Boolean = true): Resource {
    val name = res.name
    val resourceId = getResourceId(context, name, res.type)
    // An id of 0 is taken to mean that no resource of that name and type exists, so this returns
    // NotFound before touching Resources.
    if (resourceId == 0) {
        logWarning(name = name, verbose = verbose)
        return Resource.NotFound
    }

    return try {
        when (res) {
            is Resource.StringResource -> Resource.StringResource(name, getStringFromResources(context, resourceId))
            is Resource.BooleanResource -> Resource.BooleanResource(name, getBooleanFromResources(context, resourceId))
            else -> {
                logWarning(name = name, verbose = verbose)
                Resource.NotFound
            }
        }
    } catch (e: Resources.NotFoundException) {
        // Only Resources.NotFoundException is caught here, so other exceptions from the lookups
        // reach the caller.
        if (verbose) e.printStackTrace()
        logWarning(name = name, verbose = verbose)
        return Resource.NotFound
    }
}

fun getResourceString(context: Context, name: String, defaultValue: String?, verbose: Boolean = true): Pair<String?, GamebaseException?> {
    val stringResource = readResource(context, Resource.StringResource(name), verbose) as? Resource.StringResource
    // A blank string resource returns the default with an error, the same as a missing one.
    return stringResource?.value?.takeIf { it.isNotBlank() }?.let {
        it to null
    } ?: run {
        logWarning(name = name, verbose = verbose)
        defaultValue to GamebaseError.newErrorWithAppendMessage(
            "com.pridalio.android.gamebase.base.util.ResourceUtility",
            3,
            errorLog(name)
        )
    }
}

fun getResourceBoolean(context: Context, name: String, defaultValue: Boolean, verbose: Boolean = true): Pair<Boolean, GamebaseException?> {
    val booleanResource = readResource(context, Resource.BooleanResource(name), verbose) as? Resource.BooleanResource
    // A resource set to false is returned as (false, null); the default applies only when the read
    // ended in NotFound.
    return booleanResource?.value?.let {
        it to null
    } ?: run {
        logWarning(name = name, verbose = verbose)
        defaultValue to GamebaseError.newErrorWithAppendMessage(
            "com.pridalio.android.gamebase.base.util.ResourceUtility",
            3,
            errorLog(name)
        )
    }
}

private fun logWarning(name: String, verbose: Boolean) {
    if (verbose) Logger.w("ResourceUtility", errorLog(name))
}
