/*
 * Reports the adapter version of the FCM push module and checks that the string resources it needs
 * are defined. validate reads a comma-separated list of resource names from manifest meta-data and
 * looks each one up as a string resource. It returns an error naming the first missing one, and
 * returns null when the meta-data is absent.
 */
package com.pridalio.android.gamebase.push.fcm

import android.content.Context

import androidx.annotation.Keep

import com.pridalio.android.gamebase.base.GamebaseError
import com.pridalio.android.gamebase.base.GamebaseException
import com.pridalio.android.gamebase.base.push.Pushable
import com.pridalio.android.gamebase.base.util.getManifestString

import app.util2.ResourceResolver

@Keep
object PushFcm : Pushable {
    /**
     * Manifest meta-data key whose value lists string resource names, such as "a,b". The names are
     * split on commas only, so any spaces stay in the name that is looked up.
     */
    private const val RESOURCES_VALIDATE_KEY = "com.gamebase.sdk.push.firebase.resources_validate"

    override fun getAdapterVersion(): String = "2.66.1"

    override fun validate(context: Context): GamebaseException? {
        try {
            val resourceNamesString = getManifestString(context, RESOURCES_VALIDATE_KEY, null).first ?: return null
            val resourceNames = resourceNamesString.split(",")
            for (resourceName in resourceNames) {
                val resourceId = ResourceResolver.getResourceId(context, resourceName, "string")
                if (!ResourceResolver.isResourceFound(resourceId)) {
                    return GamebaseError.newErrorWithAppendMessage(
                        PushFcm::class.java.name,
                        5999,
                        "While using the Push-FCM module, the '$resourceName' value is not defined."
                    )
                }
            }
        } catch (e: Exception) {
            return GamebaseException(PushFcm::class.java.name, 5999, e)
        }

        return null
    }
}
