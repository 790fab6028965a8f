package random

import java.util.Random

/**
 * [RandomDelegate] whose [delegate] is taken from [storage] on every access.
 */
class StoredRandom : RandomDelegate() {
    /**
     * Each read of delegate calls storage.get(); no instance is cached here.
     */
    private val storage = RandomStorage()

    override val delegate: Random
        get() = storage.get()
}
