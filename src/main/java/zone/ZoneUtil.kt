package zone

/**
 * Reads the library's zone names ("real", "beta", "alpha"), whatever their case.
 */
object ZoneUtil {
    @JvmStatic
    fun isReal(zoneType: String?): Boolean = zoneType.equals("real", ignoreCase = true)

    @JvmStatic
    fun isAlpha(zoneType: String?): Boolean = zoneType.equals("alpha", ignoreCase = true)
}
