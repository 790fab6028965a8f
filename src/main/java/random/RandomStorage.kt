package random

import java.util.Random

/**
 * Keeps one [Random] per thread for [StoredRandom].
 */
class RandomStorage : ThreadLocal<Random>() {
    override fun initialValue(): Random = Random()
}
