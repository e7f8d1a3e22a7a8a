/*
 * Chooses one title to resume playback with and answers the session's resumption future. resume
 * first waits in awaitTitlesEntry and then looks up the title whose id is in the session extras.
 * If there is none, it uses the current title, but only when that title is an audiobook and the
 * current session is available. It then prepares the service and sets the future to a one-item
 * list. Every other outcome cancels the future, so the future is always either set or cancelled.
 */
package com.brivavan.mobile.android.nautilus.audio

import androidx.media3.common.MediaItem
import androidx.media3.session.MediaSession

import com.google.common.util.concurrent.SettableFuture

import app.bridge.AppLog

/**
 * Resolves a single item to resume playback with and completes [future] with it,
 * or cancels [future] when no playable title is found.
 */
internal class PlaybackResumeCoroutine(
    private val service: NautilusMediaLibraryService,
    private val mediaSession: MediaSession,
    private val future: SettableFuture<Any?>
) {

    suspend fun resume() {
        NautilusMediaLibraryService.awaitTitlesEntry(service, 15000)
        val nautilusApp = NautilusMediaLibraryService.getNautilusApp(service)


        // When playableTitles holds no value, no title lookup happens and the future is cancelled
        // in the final else branch.
        if (nautilusApp.playableTitles.getValue() != null) {
            var metadata = nautilusApp.findTitleById(mediaSession.getSessionExtras().getString(
                    NautilusMediaLibraryService.titleIdKey))
            if (metadata == null)
            {
                // The == true comparisons make a null isAudiobook or isAvailable result count as
                // false, so the fallback is used only when both are definitely true.
                metadata = if (NautilusMediaLibraryService.getNautilusApp(service).currentTitle != null &&
                    NautilusMediaLibraryService.getNautilusApp(service).currentTitle.isAudiobook() == true &&
                    NautilusMediaLibraryService.getNautilusApp(service).currentSession != null &&
                    NautilusMediaLibraryService.getNautilusApp(service).currentSession.isAvailable() == true) {
                    NautilusMediaLibraryService.getNautilusApp(service).currentTitle
                } else null
            }

            if (metadata != null)
            {
                // The initialized flag is cleared first. prepare then runs with the current
                // session and the PREPARE type, and only after that is the resume item built from
                // the chosen metadata.
                NautilusMediaLibraryService.getNautilusApp(service).initialized = false
                service.prepare(NautilusMediaLibraryService.getNautilusApp(service).currentSession, NautilusMediaLibraryService.MediaType.PREPARE)
                val item = service.buildResumeItem(metadata)
                AppLog.log(0, "MediaService onPlaybackResumption " + item.mediaId)
                val resumable = ArrayList<MediaItem>()
                resumable.add(0, item)
                // Start index 0 and start position 0 point at the only item in the list, from its
                // beginning.
                future.set(MediaSession.MediaItemsWithStartPosition(resumable, 0, 0))
            } else {
                AppLog.log(0, "MediaService onPlaybackResumption playable title not found")
                // A title list exists but neither the id lookup nor the current-title fallback
                // produced a playable title.
                future.cancel(true)
            }
        } else {
            AppLog.log(0, "MediaService onPlaybackResumption no titles")
            future.cancel(true)
        }
    }
}
