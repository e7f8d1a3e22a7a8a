package com.brivavan.mobile.android.nautilus.audio

import android.net.Uri
import android.os.Bundle

import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata
import androidx.media3.common.PlaybackException
import androidx.media3.datasource.DefaultDataSource
import androidx.media3.exoplayer.drm.DrmSessionManagerProvider
import androidx.media3.exoplayer.source.MediaSource
import androidx.media3.exoplayer.source.ProgressiveMediaSource
import androidx.media3.exoplayer.upstream.LoadErrorHandlingPolicy

import app.bridge.AppLog
import app.offline.EntryState
import app.reading.NavMark as ToCEntry
import playback.CacheEntryDataSourceFactory
import playback.ResolvedMediaSource

import com.brivavan.mobile.android.nautilus.NautilusApp
import com.brivavan.mobile.android.nautilus.audio.NautilusMediaLibraryService.MediaType
import com.brivavan.mobile.android.nautilus.data.TitleMetadata

/**
 * Builds a source from the item type and title id kept in a media item's extras. Every failure
 * escapes as PlaybackException.
 */
class NautilusMediaSourceFactory() : MediaSource.Factory {


    /**
     * Create the media source for a location, starting at the given position.  Downloaded files
     * are preferred over the remote location.
     */
    private fun createMediaSource(location: String, pos: Long, metadata: MediaMetadata) :
    ResolvedMediaSource
    {
            var media: MediaItem
            var source: ProgressiveMediaSource
            var src_path = location
            AppLog.log(0, "DataSourceFactory getDatasource ${extractPartName(src_path)}")


            // relative paths are resolved against the current session's base url
            if (!src_path.startsWith("http"))
            {
                // Any location not starting with http, including https ones, is appended to the
                // session baseUrl, e.g. "Part01.mp3" becomes baseUrl + "Part01.mp3".
                src_path = NautilusApp.getInstance().currentSession.baseUrl + src_path
            }

            // check the cache to see if we need to do anything special to get access to the resource
            val cacheEntryPair = NautilusApp.getInstance().clientState.findValidEntry(src_path)

            // The downloaded file replaces the path only when the entry is Complete and its data
            // file still exists. Otherwise the remote url stays.
            if (cacheEntryPair != null && cacheEntryPair.second != null)
            {
                // if the return entry is complete and has a datafile, then use it, otherwise fall back to the
                // remote url
                if (cacheEntryPair.second!!.state == EntryState.Complete && cacheEntryPair.second!!.getDataFile().exists())
                {
                    src_path = cacheEntryPair.second!!.getDataFile().absolutePath
                }
            }

            // This runs after the cache lookup, so a complete download still plays offline. Only
            // paths that are still remote fail without a network.
            if (src_path.startsWith("http") && !NautilusApp.getInstance().isNetworkConnected())
            {
                AppLog.log(0, "DataSourceFactory Unable to play streaming title; connection unavailable.")
                throw PlaybackException("unable to stream title", null, 0)
            }

            // depending on the source path we will build the datasource objects differently
            if (src_path.endsWith(".1")) {
                // a .1 file is played from the cache entry's local data file
                AppLog.log(0, "DataSourceFactory datasource downloaded")
                // A .1 path is read through CacheEntryDataSourceFactory over the same cache entry,
                // not through a plain file source.
                media = MediaItem.Builder().setMediaMetadata(metadata).setUri(Uri.fromFile(cacheEntryPair!!.second!!.getDataFile())).build()

                // wrap the cache entry in an object that can be used by the datasource
                val entry = cacheEntryPair!!.second!!

                // wrap a datasource around the asset
                val dataSourceFactory = CacheEntryDataSourceFactory(entry)

                // return a mediasource using that datasource
                source = ProgressiveMediaSource.Factory(dataSourceFactory).createMediaSource(media)

            } else {

                // Unlike the check above, any entry with a data file is played from it, whether or
                // not it is Complete. With no entry, the parsed path is used.
                val uri = cacheEntryPair?.second?.let { entry ->
                    if (entry.hasDataFile()) {
                        Uri.fromFile(entry.dataFile)
                    } else {
                        Uri.parse(src_path)
                    }
                } ?: Uri.parse(src_path)

                AppLog.log(0, "DataSourceFactory datasource " + uri.scheme)

                media = MediaItem.Builder().setMediaMetadata(metadata).setUri(uri).build()

                // datasource to create mediasources to a local or remote asset
                val dataSourceFactory = DefaultDataSource.Factory(NautilusApp.getInstance())

                // mediasource that contains the media data source
                source = ProgressiveMediaSource.Factory(dataSourceFactory).createMediaSource(media)
            }
            // pos is passed through unchanged as the start position.
            return ResolvedMediaSource(source, pos)
    }

    /**
     * Build and return an mediasource object to play the audio title as chapters
     * @param metadata of the title
     * @param type of item, a bookmark or a chapter
     * @param index of the bookmark or chapter.
     * @return mediasource object to pass to the exoplayer
     */
    private fun createChapterSource(
        metadata: TitleMetadata,
        type: MediaType,
        index: Int
    ): ResolvedMediaSource {


        // chapter or bookmark
        var toc: List<ToCEntry>
        // BOOKMARK indexes marks and every other type indexes tocEntries. index must be within
        // that list.
        toc = if (type == MediaType.BOOKMARK) {
            metadata.openBook.marks
        } else {
            metadata.openBook.tocEntries
        }

        // open the file, X, absoluteposition where absolute position is relative to the headstart
        val chapter = toc[index]
        val src_path: String = metadata.openBook.baseUrl + chapter.path
        // componentMilliseconds becomes the start position inside the chapter's file.
        val pos = chapter.componentMilliseconds

        // add the N,X to the itemExtras record
        val itemExtras = Bundle()
        itemExtras.putString(NautilusMediaLibraryService.itemTypeKey, type.name)
        // This is the same pathKey that createShellSource reads back.
        itemExtras.putString(NautilusMediaLibraryService.pathKey, chapter.path)

        val mediaMetadata =
            MediaMetadata.Builder()
                .setTitle(metadata.title)
                .setSubtitle(chapter.title)
                .setExtras(itemExtras)
                .setArtworkUri(metadata.coverUri)
                .build()

        return createMediaSource(src_path, pos, mediaMetadata)
    }

    /**
     * Build and return an mediasource object for the path and position kept in the item's extras
     * @param metadata of the title
     * @param item to play
     * @return mediasource object to pass to the exoplayer
     */
    private fun createShellSource(
        metadata: TitleMetadata,
        item: MediaItem
    ) : ResolvedMediaSource {
        // Media metadata extras take precedence over request extras, the same order createMediaSource uses.
        val extras = item.mediaMetadata.extras ?: item.requestMetadata.extras
        val mediaMetadata =
            MediaMetadata.Builder()
                .setTitle(metadata.title)
                .setExtras(extras)
                .setArtworkUri(metadata.coverUri)
                .build()
        val src_path: String = extras?.getString(NautilusMediaLibraryService.pathKey) ?: ""
        // If extras or positionKey is missing, playback starts at 0.
        val pos: Long = extras?.getLong(NautilusMediaLibraryService.positionKey, 0) ?: 0L

        return createMediaSource(src_path, pos, mediaMetadata)
    }

    /**
     * Return a mediasource object for the saved position of the title, or for the start of the
     * first spine item when there is none.
     */
    private fun createResumeSource(metadata: TitleMetadata, mediaItem: MediaItem, type: String?) : ResolvedMediaSource {
        val spinepos: Int
        val pos: Long

        try {
            AppLog.log(0, "DataSourceFactory getResumeTitleDatasource")

            // get the position where the content was last positioned, if that is not set, then play the 1st chapter
            val position = metadata.openBook.savedPosition

            if (position != null) {
                AppLog.log(
                    0,
                    "DataSourceFactory prepare local position spineIndex: " + position.spinePosition + " pos: " + position.componentMilliseconds
                )
            }

            // A saved spinePosition past the spine end restarts at spine 0, position 0. For
            // example, spinePosition 5 with a 3-item spine starts at the beginning.
            if (position != null && position.spinePosition < metadata.openBook.spine.size) {
                spinepos = position.spinePosition
                pos = position.componentMilliseconds
            } else {
                spinepos = 0
                pos = 0
            }

            AppLog.log(
                0,
                "DataSourceFactory resume position spineIndex: $spinepos pos: $pos"
            )


            // keep type and location in a map that we pass in extras
            val itemExtras = mediaItem.mediaMetadata.extras ?: Bundle()
            // Existing media extras are reused and written into, so their other keys survive.
            itemExtras.putString(NautilusMediaLibraryService.itemTypeKey, type)
            itemExtras.putString(NautilusMediaLibraryService.pathKey, metadata.openBook.spine[spinepos].href)

            val mediaMetadata =
                MediaMetadata.Builder()
                    .setTitle(metadata.title)
                    .setExtras(itemExtras)
                    .setArtworkUri(metadata.coverUri)
                    .build()

            return createMediaSource(metadata.openBook.baseUrl + metadata.openBook.spine[spinepos].href, pos, mediaMetadata)

        } catch (t: Throwable) {

            AppLog.logError(0, t)
            // Any failure here is reported as code 5001, including spine[0] on an empty spine.
            throw PlaybackException("error creating datasource", null, 5001)
        }
    }

    private fun extractPartName(partname: String?) : String {
        var pname = ""
        try {
            if (partname?.contains("Part") == true) {
                // Takes the text from "Part" up to ".mp3", e.g. "/a/Part02.mp3" gives "Part02". If
                // ".mp3" is missing or comes first, substring throws and the name stays empty.
                pname = partname.substring(partname.indexOf("Part"), partname.indexOf(".mp3"))
            }
        } catch (t: Throwable) {
            // no part name in the path
        }
        return pname
    }

    /**
     * Create the mediasource for an item from the type, title and position kept in its extras.
     * @param mediaItem the item you wish to play
     * @return an exoplayer mediasource
     */
    override fun createMediaSource(mediaItem: MediaItem): MediaSource
    {

        val source: ResolvedMediaSource?

        try {
            // get the extras from either the media metadata or the request metadata used to create the mediaItem
            var extras: Bundle? = mediaItem.mediaMetadata.extras ?: mediaItem.requestMetadata.extras

            // Extras with no item type are rebuilt from the media id.
            if (extras == null || extras.isEmpty || extras.getString(NautilusMediaLibraryService.itemTypeKey) == null) {
                extras = NautilusMediaLibraryService.buildExtrasFromId(mediaItem.mediaId)
            }

            // the title is looked up by id, falling back to the current title
            val titleid = extras.getString(NautilusMediaLibraryService.titleIdKey)
                ?: throw PlaybackException("titleId not found", null, PlaybackException.ERROR_CODE_UNSPECIFIED)

            // An unknown id silently falls back to the current title.
            val metadata: TitleMetadata = NautilusApp.getInstance().findTitleById(titleid) ?: NautilusApp.getInstance().currentTitle

            // only allow playable books to be loaded.
            val openBook = metadata.openBook
                ?: throw PlaybackException("openbook not found", null, PlaybackException.ERROR_CODE_UNSPECIFIED)

            // make sure the openbook has a valid status
            if (!openBook.isAvailable()) {
                throw PlaybackException("openbook not playable.", null, PlaybackException.ERROR_CODE_UNSPECIFIED)
            }

            // The title is opened and audio released before any source is built, even if building
            // then fails.
            NautilusApp.getInstance().setCurrentTitle(metadata)
            NautilusApp.getInstance().mediaService.releaseAudio()

            val itemType = extras.getString(NautilusMediaLibraryService.itemTypeKey)

            // shell and bifocal items skip the client sync
            if (itemType != "SHELL" && itemType != "BIFOCAL") {
                // All other types, including unknown ones, sync the client first.
                NautilusApp.getInstance().clientBridge.openBackgroundTitle()
            }


            AppLog.log(0, "DataSourceFactory createMediaSource ItemType: $itemType")
            // getInt gives 0 when navIndexKey is absent, which is the first chapter or bookmark.
            val index = extras.getInt(NautilusMediaLibraryService.navIndexKey)


            source = when (itemType) {
                "RESUME",
                "PREPARE" -> {
                    createResumeSource(metadata, mediaItem, itemType)
                }

                "BOOKMARK" -> { //Bookmark playback
                    createChapterSource(metadata, NautilusMediaLibraryService.MediaType.BOOKMARK, index)
                }

                "CHAPTER" -> { //BifocalActivity playback
                    createChapterSource(metadata, NautilusMediaLibraryService.MediaType.CHAPTER, index)
                }

                "SHELL",
                "BIFOCAL" -> {
                    createShellSource(metadata, mediaItem)
                }

                else -> {
                    // An unrecognised type yields null, which is rejected after the try.
                    null
                }
            }

        } catch (t: Throwable) {
            NautilusApp.getInstance().mediaService.showError(null)
            AppLog.logError(0, t)
            // Every failure in the try is rethrown as 5001 after showError, including the
            // ERROR_CODE_UNSPECIFIED PlaybackExceptions above.
            throw PlaybackException("error creating mediasource", null, 5001)
        }

        // The null from an unknown type fails here without calling showError.
        return source ?: throw PlaybackException("error creating mediasource", null, 5001)
    }

    /**
     * DRM and load error policy settings are ignored, and the same factory is returned.
     */
    override fun setDrmSessionManagerProvider(drmSessionManagerProvider: DrmSessionManagerProvider): MediaSource.Factory {
        return this
    }

    override fun setLoadErrorHandlingPolicy(loadErrorHandlingPolicy: LoadErrorHandlingPolicy): MediaSource.Factory {
        return this
    }
}
