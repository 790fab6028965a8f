package random

import kotlin.random.Random

@Suppress("unused")
abstract class RandomDelegate : Random() {
    // Keeps the upper bitCount bits of a random int; a bitCount of 0 gives 0
    override fun nextBits(bitCount: Int): Int = delegate.nextInt().ushr(32 - bitCount) and (-bitCount).shr(31)
    override fun nextInt(): Int = delegate.nextInt()

    /**
     * Read again on every nextInt and nextBits call.
     */
    abstract val delegate: java.util.Random
}
