package modernrandom

import java.util.concurrent.ThreadLocalRandom
import random.RandomDelegate

/**
 * A [RandomDelegate] over the calling thread's [ThreadLocalRandom].
 */
class ModernRandom : RandomDelegate() {
    override val delegate: java.util.Random
        get() = ThreadLocalRandom.current()
}
