package platform

import app.random.IntSource
import app.random.ThreadLocalRandomSource

/**
 * What the platform supplies to the library code: the default random source.
 */
internal class PlatformSupport {
    /** A source of its own (not [IntSource.Default], which hands on to this one). */
    fun defaultSource(): IntSource = ThreadLocalRandomSource()

    companion object {
        @JvmField
        val instance = PlatformSupport()
    }
}
