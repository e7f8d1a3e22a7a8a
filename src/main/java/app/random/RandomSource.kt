package app.random

import java.util.Random

/**
 * An [IntSource] backed by a [java.util.Random] that the subclass supplies.
 */
internal abstract class RandomSource : IntSource() {
    abstract fun getRandom(): Random

    override fun nextInt(): Int = getRandom().nextInt()
}
