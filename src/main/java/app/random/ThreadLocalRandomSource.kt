/*
 * Gives each thread its own lazily created java.util.Random, so getRandom never shares one
 * instance across threads.
 */
package app.random

import java.util.Random

internal class ThreadLocalRandomSource : RandomSource() {
    // one Random per thread
    private val holder = object : ThreadLocal<Random>() {
        override fun initialValue(): Random = Random()
    }

    override fun getRandom(): Random {
        return holder.get()
    }

}
