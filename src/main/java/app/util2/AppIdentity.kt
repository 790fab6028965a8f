package app.util2

import android.content.Context
import com.pridalio.android.gamebase.base.util.getManifestString

/**
 * Who the app is to the library.
 */
object AppIdentity {
    /** The app key the game declares in its manifest meta-data "gamebase_app_key", or null. */
    @JvmStatic
    fun getAppKey(context: Context): String? = getManifestString(context, "gamebase_app_key", null, false).first
}
