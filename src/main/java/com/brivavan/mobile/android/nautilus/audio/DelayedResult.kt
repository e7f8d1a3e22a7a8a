/*
 * Suspends on awaitTitlesEntry(service, 3000), then completes the settable future with whatever
 * that call returns, so its waiters receive the items.
 */
package com.brivavan.mobile.android.nautilus.audio

import com.google.common.util.concurrent.SettableFuture

internal class DelayedResult(
    private val future: SettableFuture<Any?>,
    private val service: NautilusMediaLibraryService
) {

    suspend fun execute() {
        val items = NautilusMediaLibraryService.awaitTitlesEntry(service, 3000)
        future.set(items)
    }
}
