/*
 * Gives one shared instance whose properties report what the library knows about the game and the
 * device. Most values are not cached and are read again on each access. Configuration values read
 * "" until a configuration is set. Device values come from Build, Locale, and the telephony and
 * connectivity services reached through the core provider's context. The two ids are created
 * lazily in the preferences. Store code changes are pushed to the registered listeners from the
 * setter itself, so whatever sets storeCode internally also triggers those notifications.
 */
package com.pridalio.android.gamebase

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Build
import android.telephony.TelephonyManager
import com.pridalio.android.gamebase.base.PreferencesUtil
import com.pridalio.android.gamebase.internal.listeners.GamebaseSystemInfoStoreCodeChangedResult
import java.util.Locale
import java.util.UUID
import java.util.concurrent.CopyOnWriteArraySet
import observer.GamebaseEventListener
import util.DeviceLanguage

/**
 * What the library tells about the game and the device: the configuration's values, the device's
 * model, locale, SIM and network, the ids kept in the preferences and the display language.
 */
class GamebaseSystemInfo private constructor() {
    /** The game's configuration, given by the start. */
    internal var configuration: GamebaseConfiguration? = null

    /**
     * Each read goes through the current configuration, so all three give "" rather than null
     * while none is set.
     */
    val appId: String get() = configuration?.appId.orEmpty()
    val appVersion: String get() = configuration?.appVersion.orEmpty()
    val serverApiVersion: String get() = configuration?.serverApiVersion.orEmpty()

    /** The launching zone in lower case: "alpha", "beta" or "real". */
    var zoneType: String = "real"
        internal set
    var storeCode: String? = null
        internal set(value) {
            // The old value is captured before the overwrite so that the event can carry both the
            // old and the new code.
            val current = field
            field = value
            // Listeners hear only a change to a non-null value. Going from null to "A" notifies
            // with (null, "A"). Setting "A" again, or clearing it to null, notifies nobody.
            if (value != null && value != current) {
                storeCodeListeners.forEach { it.onUpdate(GamebaseSystemInfoStoreCodeChangedResult(current, value)) }
            }
        }

    /** Who hears a new store code. */
    internal val storeCodeListeners = CopyOnWriteArraySet<GamebaseEventListener>()
    var gameEngine: String? = null
        internal set

    val sdkVersion: String = "2.66.1"
    val osCode: String = "Android"
    val osCodeForGamebaseServer: String = "AOS"
    val deviceModel: String get() = Build.MODEL
    val osVersion: String get() = Build.VERSION.RELEASE

    val deviceLanguageCode: String get() = DeviceLanguage.getLanguage()
    val countryCodeOfDevice: String get() = Locale.getDefault().country
    /**
     * orEmpty runs before uppercase, so a missing context or service gives "" instead of failing.
     * A SIM country of "kr" comes out as "KR".
     */
    val countryCodeOfUSIM: String get() = telephony()?.simCountryIso.orEmpty().uppercase(Locale.ROOT)
    val carrierName: String? get() = telephony()?.networkOperatorName

    @Suppress("DEPRECATION")
    val networkName: String? get() = connectivity()?.activeNetworkInfo?.typeName

    /** The capabilities of the active network, such as "INTERNET" and "NOT_METERED". */
    val networkCapabilities: List<String>
        get() {
            val connectivity = connectivity() ?: return emptyList()
            // activeNetwork and getNetworkCapabilities need API 23 (M), so older devices always
            // get an empty list.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return emptyList()
            val capabilities = connectivity.getNetworkCapabilities(connectivity.activeNetwork) ?: return emptyList()
            // The result follows CAPABILITIES' order, not the system's. A network holding INTERNET
            // and NOT_METERED gives ["INTERNET", "NOT_METERED"].
            return CAPABILITIES.filter { capabilities.hasCapability(it.second) }.map { it.first }
        }

    val guestUUID: String? get() = storedId("guest_uuid")
    val deviceKey: String? get() = storedId("device_key")

    /**
     * This is looked up in the core provider on every access, so displayLanguageCode follows any
     * language change made there.
     */
    val gamebaseLanguage: GamebaseLanguage get() = GamebaseCoreProvider.getInstance().getLanguage()
    val displayLanguageCode: String? get() = gamebaseLanguage.displayLanguageCode

    private fun telephony() =
        GamebaseCoreProvider.getInstance().context?.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager?

    private fun connectivity() =
        GamebaseCoreProvider.getInstance().context?.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager?

    // Made once and kept in the preferences; null while the preferences are not open.
    private fun storedId(key: String): String? = try {
        // A null default marks a missing key. The new UUID is written back before it is returned,
        // so the next read finds the same value.
        PreferencesUtil.getString(key, null) ?: UUID.randomUUID().toString().also { PreferencesUtil.putString(key, it) }
    } catch (e: Exception) {
        null
    }

    companion object {
        private val CAPABILITIES = listOf(
            "INTERNET" to NetworkCapabilities.NET_CAPABILITY_INTERNET,
            "VALIDATED" to NetworkCapabilities.NET_CAPABILITY_VALIDATED,
            "NOT_METERED" to NetworkCapabilities.NET_CAPABILITY_NOT_METERED,
            "NOT_ROAMING" to NetworkCapabilities.NET_CAPABILITY_NOT_ROAMING
        )

        /**
         * The instance is created with the companion, so getInstance returns this one object every
         * time.
         */
        private val instance = GamebaseSystemInfo()

        @JvmStatic
        fun getInstance(): GamebaseSystemInfo = instance
    }
}
