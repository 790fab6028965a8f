package app.compat

import platform.DefaultRandomFactory
import kotlin.random.Random
import modernrandom.ModernRandom

internal open class SdkAwareRandomFactory : DefaultRandomFactory() {

    // SDK level read from android.os.Build.VERSION; null when unavailable or not positive.
    private object SdkVersion {
        /**
         * Read once by reflection; where the Build class or field is missing, or the value is not
         * positive, sdkInt is null.
         */
        val sdkInt: Int? = try {
            (Class.forName("android.os.Build\$VERSION")
                .getField("SDK_INT")
                .get(null) as? Int)
                ?.takeIf { it > 0 }
        } catch (e: Throwable) {
            null
        }
    }

    // An unknown SDK level counts as satisfying the requirement.
    private fun isSdkAtLeast(required: Int): Boolean {
        // Example: sdkInt 33 with required 34 gives false; a null sdkInt gives true.
        return SdkVersion.sdkInt == null || SdkVersion.sdkInt >= required
    }

    override fun newRandom(): Random {
        return if (isSdkAtLeast(34)) {
            ModernRandom()
        } else {
            super.newRandom()
        }
    }
}
