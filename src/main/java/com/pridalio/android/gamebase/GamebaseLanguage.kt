/*
 * Loads localized string tables from a file, an asset and a second file into one shared container
 * on a background coroutine, then answers key lookups through a chain of fallback language codes.
 * initialize builds the source list and calls loadResource, which marks loading finished and only
 * then applies the requested display language, so the setter checks it against strings that are
 * loaded. Lookups made before that point return the key itself. Launching callbacks refresh the
 * device and default codes and can move an unsupported display language to a supported one.
 * waitForInitialization polls the finished flag so callers can continue once loading ends or the
 * time limit passes.
 */
package com.pridalio.android.gamebase

import android.content.Context
import android.util.Log
import com.pridalio.android.gamebase.base.GamebaseException
import com.pridalio.android.gamebase.base.log.Logger
import com.pridalio.android.gamebase.language.GamebaseStringSourceType
import com.pridalio.android.gamebase.language.LanguageByLaunching
import com.pridalio.android.gamebase.launching.data.LaunchingInfo
import core.BaseLanguage
import kotlin.Pair
import kotlinx.coroutines.delay
import kotlinx.coroutines.withTimeout
import launching.LaunchingInfoListener
import app.localization.LocalizedStringContainer
import app.localization.LanguageStrings
import app.localization.StringLoaderFactory
import app.util2.AppScope
import util.DeviceLanguage

class GamebaseLanguage : BaseLanguage(), LaunchingInfoListener {

    companion object {
        const val DEFAULT_LANGUAGE_CODE = "en"

        const val UNITY_LOCALIZED_JSON_ASSET_PATH: String = "Gamebase/localizedstring.json"
        const val DEFAULT_LOCALIZED_JSON_FILE_NAME: String = "defaultlocalizedstring.json"

        const val USER_LOCALIZED_JSON_FILE_NAME: String = "localizedstring.json"
    }

    // device language code, replaced by the one from the launching response.
    var deviceLanguageCodeFromLaunching: String = DeviceLanguage.getLanguage()

    // default language code, replaced by the one from the launching response.
    var defaultLanguageCodeFromLaunching: String = DEFAULT_LANGUAGE_CODE

    // language code used first when looking up localized strings.
    var displayLanguageCode: String = deviceLanguageCodeFromLaunching
        set(value) {
            needUpdateDisplayLanguageByLaunching = false // a supported language set here is not replaced by launching info.
            // The setter checks the code against the loaded strings; when that language has no
            // strings, the flag stays set so the next launching update can replace it.
            if (!gamebaseLocalizedStringContainer.hasLanguage(value)) {
                needUpdateDisplayLanguageByLaunching = true
            }
            field = value
        }

    /**
     * Written once on the loading coroutine after every source has been tried, and read by
     * getLocalizedStringValue and waitForInitialization.
     */
    internal var isFinishedLoadResource = false

    // if the display language is not supported by the loaded strings, it is replaced following the launching response.
    private var needUpdateDisplayLanguageByLaunching = false

    /**
     * loadResource appends one entry per source that loads successfully, in source order; sources
     * that fail add nothing.
     */
    internal val containers = mutableListOf<LocalizedStringContainer>()

    internal val gamebaseLocalizedStringContainer: LocalizedStringContainer by lazy {
        LocalizedStringContainer(containers)
    }

    fun getLocalizedStringContainer(): LocalizedStringContainer {
        return gamebaseLocalizedStringContainer
    }

    /**
     * Tries the display, device, default and "en" codes in that order, each lowercased. For
     * example, with display "ko", device "ja", and a key that has only "ja" and "en" values, the
     * "ja" value is returned. If no code matches, the miss is reported and the key is returned.
     */
    fun getLocalizedStringValue(localizedStringKey: String): String {
        if (!isFinishedLoadResource) {
            reportEvent("GamebaseLanguage.getLocalizedStringValue", "GamebaseLanguage.getLocalizedStringValue($localizedStringKey) is called before finishing GamebaseLanguage.loadResource!")
            return localizedStringKey.getDefaultValue()
        }

        val language = gamebaseLocalizedStringContainer.getValuesFor(localizedStringKey)
        val displayLanguageCode = displayLanguageCode.lowercase()
        return language[displayLanguageCode] ?: run {
            deviceLanguageCodeFromLaunching.lowercase().let { language[it] } ?: run {
                defaultLanguageCodeFromLaunching.lowercase().let { language[it] } ?: run {
                    DEFAULT_LANGUAGE_CODE.lowercase().let { language[it] } ?: run {
                        localizedStringKey.warnAndReport()
                    }
                }
            }
        }
    }

    /**
     * Identity: the key string itself serves as the fallback text.
     */
    private fun <T> T.getDefaultValue(): T {
        return this
    }

    private fun <T> T.warnAndReport(): T {
        reportEvent("GamebaseLanguage.getLocalizedStringValue", "The key '$this' is not exist in localizedstring.json")
        return getDefaultValue()
    }

    /**
     * The default argument is read at call time, so it follows later changes to
     * displayLanguageCode.
     */
    fun getLocalizedStrings(languageCode: String = displayLanguageCode): LanguageStrings {
        return gamebaseLocalizedStringContainer.getLanguage(languageCode)
    }

    /**
     * The display code is held until loading ends and is then assigned through the setter. A code
     * with no loaded strings leaves the flag set for a later launching update.
     */
    fun initialize(context: Context, displayLanguageCode: String = deviceLanguageCodeFromLaunching, callback: (() -> Unit)?) {
        val localizedStringSourceList = mutableListOf<Pair<GamebaseStringSourceType, String>>().apply {
            // Sources are tried in this order: default file, asset, then user file.
            add(GamebaseStringSourceType.FILE to DEFAULT_LOCALIZED_JSON_FILE_NAME)
            add(GamebaseStringSourceType.ASSET to UNITY_LOCALIZED_JSON_ASSET_PATH)
            add(GamebaseStringSourceType.FILE to USER_LOCALIZED_JSON_FILE_NAME)
        }

        loadResource(context, localizedStringSourceList) {
            this.displayLanguageCode = displayLanguageCode
            callback?.invoke()
        }
    }

    /**
     * key-value로 이루어진 다국어 언어팩 loading
     */
    fun loadResource(context: Context, resourceList: List<Pair<GamebaseStringSourceType, String>>, callback: () -> Unit) {
        // Returns at once; the loads, the flag update and the callback all run on the launched
        // coroutine.
        AppScope.launchNamed("GamebaseLanguage.loadResource(resourceList)") {
            var logMessage: String

            val oldLogLevel = Logger.getLogLevel()
            Logger.setLogLevel(Log.VERBOSE) // temporarily lower the log level so the messages below are printed.
            val newLogLevel = Logger.getLogLevel()

            var resourceCount = 0
            resourceList.forEach { (type, path) ->
                val startTime = System.currentTimeMillis()

                val loader = StringLoaderFactory.createLoader(type)

                // Each source is loaded blocking and one after another, so the per-source times in
                // the log are sequential.
                val result = loader.loadWithResultBlocking(context, path, false)
                if (result.isSuccess()) {
                    containers.add(result.localizedStringContainer)
                }

                // resourceCount is post-incremented, so the first source is logged as #0.
                logMessage = "Checked/Loaded localized string container file #${resourceCount++} : ${System.currentTimeMillis() - startTime}ms"
                Logger.v("GamebaseLanguage", logMessage)
            }
            if (Logger.getLogLevel() == newLogLevel) { // restore the log level only when it was not changed meanwhile.
                Logger.setLogLevel(oldLogLevel)
            }

            // Called only after every loaded container has been appended.
            gamebaseLocalizedStringContainer.onLoaded()

            // The flag is set before the callback, so by the time initialize assigns the display
            // code, lookups already use the loaded strings.
            isFinishedLoadResource = true
            callback()
        }
    }

    override fun onGetLaunchingFailed(gbException: GamebaseException) {
        // When fromException yields null, neither language code is changed.
        LanguageByLaunching.fromException(gbException)?.apply {
            updateLanguageSettingsByLaunching(defaultLanguage, deviceLanguage)
        }
    }

    override fun onLaunchingInfoUpdate(launchingInfo: LaunchingInfo) {
        updateLanguageSettingsByLaunching(launchingInfo.defaultLanguageCodeFromLaunching, launchingInfo.deviceLanguageCodeFromLaunching)
    }

    private fun updateLanguageSettingsByLaunching(defaultLanguageCodeFromLaunching: String?, deviceLanguageCodeFromLaunching: String?) {
        // The default code is rejected only when null or empty, while the device code below is
        // rejected when blank. A whitespace-only default code is therefore accepted.
        if (defaultLanguageCodeFromLaunching.isNullOrEmpty()) {
            val warnLogMessage = "Default language code from launching('launching.app.language.defaultLanguage') is invalid(empty)."
            Logger.w("GamebaseLanguage", warnLogMessage)
            reportEvent("GamebaseLanguage.onLaunchingInfoUpdate", warnLogMessage)
        } else {
            Logger.v("GamebaseLanguage", "Default language code is updated to '$defaultLanguageCodeFromLaunching' from '${this.defaultLanguageCodeFromLaunching}'.")
            this.defaultLanguageCodeFromLaunching = defaultLanguageCodeFromLaunching
        }

        if (deviceLanguageCodeFromLaunching.isNullOrBlank()) {
            val warnLogMessage = "Device language code from launching('launching.app.language.deviceLanguage') is invalid(empty)."
            Logger.w("GamebaseLanguage", warnLogMessage)
            reportEvent("GamebaseLanguage.onLaunchingInfoUpdate", warnLogMessage)
        } else {
            Logger.v("GamebaseLanguage", "Device language code is updated to '$deviceLanguageCodeFromLaunching' from '${this.deviceLanguageCodeFromLaunching}'.")
            this.deviceLanguageCodeFromLaunching = deviceLanguageCodeFromLaunching
        }

        // Example: display "fr" has no strings, device "de" has none, and default "en" has
        // strings. The loop assigns "en", and the setter clears the flag. If no candidate has
        // strings, the display code and the flag stay unchanged.
        if (needUpdateDisplayLanguageByLaunching) {
            val fallbackLanguageCodeList = listOf(this.deviceLanguageCodeFromLaunching, this.defaultLanguageCodeFromLaunching, DEFAULT_LANGUAGE_CODE)

            for (languageCode in fallbackLanguageCodeList) {
                if (gamebaseLocalizedStringContainer.hasLanguage(languageCode)) {
                    Logger.v("GamebaseLanguage", "Display language code is updated to '$languageCode' from '$displayLanguageCode'.")
                    this.displayLanguageCode = languageCode
                    return
                }
            }
        }
    }

    /**
     * Wait for initializing with localized strings, max 2000ms.
     * @param callback this callback will be called even when an exception occurs.
     */
    fun waitForInitialization(callback: () -> Unit) {
        AppScope.launchNamed("GamebaseLanguage.waitForInitialization()") {
            try {
                // withTimeout throws when 2000ms pass. The finally block still runs the callback,
                // and the exception then ends the coroutine.
                withTimeout(2000) {
                    // do-while always waits at least 100ms, even when loading has already
                    // finished, and checks about 20 times at most.
                    do {
                        delay(100) // safe check each 100ms.
                        Logger.v("GamebaseLanguage", "Wait for 100ms for finishing GamebaseLanguage.initialize().")
                    } while (!isFinishedLoadResource)
                }
            } finally {
                callback()
            }
        }
    }

    /**
     * Uses the device code as it stands at call time.
     */
    fun initialize(context: Context, callback: (() -> Unit)?) {
        initialize(context, deviceLanguageCodeFromLaunching, callback)
    }

    fun initialize(context: Context) {
        initialize(context, null)
    }
}
