package app.random

import java.io.Serializable

import platform.PlatformSupport

abstract class IntSource {

    /**
     * Returns a random integer.
     */
    public abstract fun nextInt(): Int

    /**
     * Default [IntSource] that delegates to the platform's default source.
     */
    companion object Default : IntSource(), Serializable {
        /**
         * Resolved once when the companion initializes, and every nextInt call reuses this same
         * platform source.
         */
        private val shared: IntSource = PlatformSupport.instance.defaultSource()

        override fun nextInt(): Int = shared.nextInt()
    }
}
