/*
 * Fetches the target as a URL with an OkHttp GET and returns the response body text. The call
 * blocks the calling thread until the response arrives. A non-success status or any exception
 * gives null, with a warning logged only for the default file.
 */
package app.localization

import android.content.Context
import com.pridalio.android.gamebase.base.log.Logger
import com.pridalio.android.gamebase.language.LocalizedStringsLoader
import okhttp3.OkHttpClient
import okhttp3.Request

class NetworkStringLoader : LocalizedStringsLoader() {
    /**
     * Each loader keeps one client, built with OkHttp's default settings.
     */
    private val client: OkHttpClient = OkHttpClient.Builder().build()

    override fun load(context: Context, target: String, isDefault: Boolean): String? {
        return try {
            val request = Request.Builder()
                .url(target)
                .build()

            val response = client.newCall(request).execute()
            // Success means a status code from 200 to 299; a missing body gives null.
            if (response.isSuccessful) {
                response.body?.string()
            } else {
                // The failed response is closed here, since its body is not read.
                response.close()
                if (isDefault) {
                    Logger.w("GamebaseStringLoader", "Could not load resource file via network.")
                }
                null
            }
        } catch (e: Exception) {
            if (isDefault) {
                Logger.w("GamebaseStringLoader", "Could not load resource file via network.")
            }
            null
        }
    }
}
