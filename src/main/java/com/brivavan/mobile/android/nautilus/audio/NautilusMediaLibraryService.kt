/*
 * Runs audiobook playback as a service: onCreate builds an ExoPlayer, wraps it in NautilusPlayer
 * and puts a MediaSession around the wrapper, then registers the service with the app and the
 * EventBus. Requests come from bus AudioEvents, media keys, search and the library callbacks, and
 * are posted to app.mainHandler, where the player is driven. Items are named by media ids of the
 * form "TYPE|index|titleId", made by buildMediaId and parsed by buildExtrasFromId, so browse and
 * lookup calls can find the title again. Player events rebuild or clear the notification and
 * switch the foreground state. Positions are written to the app's current session, and onDestroy
 * saves one last time before it releases the player.
 */
package com.brivavan.mobile.android.nautilus.audio

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.graphics.Bitmap
import android.os.Binder
import android.os.Build
import android.os.Bundle
import android.os.IBinder
import android.provider.MediaStore
import android.view.KeyEvent

import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.session.MediaSession

import app.bridge.AppLog
import app.bridge.BitmapLoader
import app.bridge.Flags
import app.bridge.Preferences
import app.playback.PlayerState
import app.reading.BookSession
import app.webbridge.AudioEvent

import com.brivavan.mobile.android.nautilus.NautilusApp
import com.brivavan.mobile.android.nautilus.R
import com.brivavan.mobile.android.nautilus.data.TitleMetadata
import com.brivavan.mobile.android.nautilus.ui.Activity_Main
import com.google.common.util.concurrent.SettableFuture

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.json.JSONObject

/**
 * Plays audiobook files through [NautilusPlayer], publishes them in a media session with a browse
 * tree of the playable titles (each title, then its chapters and bookmarks), and takes requests
 * from the web reader ("audioproxy:*" messages), media keys, the widget and search.
 */
class NautilusMediaLibraryService : Service() {

    /**
     * Names are written into item extras and form the first segment of each media id;
     * buildExtrasFromId accepts only these names, and only RESUME items have children in the
     * browse tree.
     */
    enum class MediaType { RESUME, PREPARE, BOOKMARK, CHAPTER, SHELL, BIFOCAL }

    /**
     * Hands the running instance to in-process clients; onBind always returns the single binder
     * held in the binder field.
     */
    inner class LocalBinder : Binder() {
        fun getService(): NautilusMediaLibraryService = this@NautilusMediaLibraryService
    }

    private val binder = LocalBinder()
    /**
     * SupervisorJob keeps one failed child, such as a cover load, from cancelling the others;
     * onDestroy cancels the whole scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private lateinit var exoPlayer: ExoPlayer
    /**
     * Set in onCreate; reading this or session before that throws
     * UninitializedPropertyAccessException.
     */
    lateinit var player: NautilusPlayer
        private set
    lateinit var session: MediaSession
        private set
    private var debugMode = false
    /**
     * Tells saveCurrentPosition whether playback was running at the previous save, so it can flag
     * the first save after a start.
     */
    private var playingAtLastSave = false
    /**
     * True between startForeground and the matching stopForeground, so each is called only once
     * per change.
     */
    private var inForeground = false
    /**
     * The cover URL last requested; coverBitmap stays null until that URL's load succeeds.
     */
    private var coverUrl: String? = null
    private var coverBitmap: Bitmap? = null

    // Reports the wrapped player's load failures, which NautilusPlayer's own listener does not
    // handle, and keeps the notification in step with play and pause.
    private val playerListener = object : Player.Listener {
        override fun onPlayerError(error: PlaybackException) {
            AppLog.log(0, "MediaService player error ${error.errorCode}: ${error.message}")
            // Here player is the service's NautilusPlayer field, not a listener parameter.
            player.handleError()
        }

        override fun onEvents(player: Player, events: Player.Events) {
            // Inside onEvents, player is the callback's parameter and shadows the service field;
            // the notification is rebuilt after each batch of events while an item is set, and
            // removed when none is.
            if (player.getCurrentMediaItem() != null) {
                updateNotificationMetadata(false)
            } else {
                clearNotification()
            }
        }
    }

    override fun onCreate() {
        super.onCreate()
        // Order matters: the wrapper needs the ExoPlayer, the listener goes on the ExoPlayer
        // itself, and the session wraps NautilusPlayer, so controllers reach playback only through
        // the wrapper.
        exoPlayer = ExoPlayer(this, NautilusMediaSourceFactory())
        player = NautilusPlayer(exoPlayer, this)
        exoPlayer.addListener(playerListener)
        session = MediaSession(player)
        val app = getNautilusApp(this)
        // The player and the source factory reach the service through the app, also when the
        // system starts the service before the app binds it.
        if (app.mediaService == null) {
            app.mediaService = this
        }
        // Identity check: when another instance already holds the app's slot, this one does not
        // refresh the app's media state.
        if (app.mediaService === this) {
            app.refreshMediaServiceState()
        }
        // Needed for the @Subscribe onEvent handler to receive AudioEvents; the matching
        // unregister is in onDestroy.
        EventBus.getDefault().register(this)
        AppLog.log(0, "MediaService created")
    }

    override fun onBind(intent: Intent?): IBinder = binder

    override fun onDestroy() {
        AppLog.log(0, "MediaService destroyed")
        // Saves before the player is released, while its position can still be read.
        saveCurrentPosition()
        EventBus.getDefault().unregister(this)
        scope.cancel()
        exoPlayer.release()
        clearNotification()
        val app = getNautilusApp(this)
        // Clears the app's reference only when it still points here, so a newer instance that took
        // the slot keeps it.
        if (app.mediaService === this) {
            app.mediaService = null
        }
        super.onDestroy()
    }

    /**
     * Prepares the session's title: SHELL and BIFOCAL items start at the saved spine item and
     * position, PREPARE and RESUME at the saved position through the source factory. Whether it
     * then plays is left to app.initialized.
     */
    fun prepare(bookSession: BookSession?, type: MediaType) {
        val app = getNautilusApp(this)
        // Work is posted to the main thread, so callers may be on any thread; a failure is logged
        // and never reaches the caller.
        app.mainHandler.post {
            try {
                val extras = Bundle()
                if (type == MediaType.SHELL || type == MediaType.BIFOCAL) {
                    val saved = bookSession?.savedPosition
                    val spine = bookSession?.spine
                    // Example: with a spine of 5 items and a saved spinePosition of 3, index is 3
                    // and the saved milliseconds are used; with spinePosition 7, index falls back
                    // to 0 and position to 0L because spinePosition no longer equals index.
                    val index = if (saved != null && spine != null && saved.spinePosition < spine.size) saved.spinePosition else 0
                    // The path is null when there is no spine; it is stored under pathKey anyway.
                    extras.putString(pathKey, spine?.getOrNull(index)?.href)
                    extras.putLong(positionKey, if (saved != null && saved.spinePosition == index) saved.componentMilliseconds else 0L)
                }
                // For PREPARE and RESUME the extras carry only what buildItem adds: type, title id
                // and index 0.
                player.setMediaItem(buildItem(app.currentTitle, type, 0, extras))
                player.prepare()
            } catch (t: Throwable) {
                AppLog.logError(0, t)
            }
        }
    }

    /**
     * A position in the playing file is a seek; another file is loaded and prepared at that
     * position.
     */
    fun handleSeek(href: String?, componentMs: Long, type: MediaType) {
        val app = getNautilusApp(this)
        app.mainHandler.post {
            try {
                // Without an href, the seek stays in the loaded file: a null href with "ch3.mp3"
                // loaded means path "ch3.mp3".
                val path = href ?: player.getMediaName()
                // An in-place seek needs the same file and a prepared player; a file still
                // preparing, or another file, gets a new item carrying path and position. When
                // both href and the loaded name are null, nothing happens.
                if (path != null && path == player.getMediaName() && player.isPrepared) {
                    player.seekTo(componentMs)
                } else if (path != null) {
                    val extras = Bundle()
                    extras.putString(pathKey, path)
                    extras.putLong(positionKey, componentMs)
                    player.setMediaItem(buildItem(app.currentTitle, type, 0, extras))
                    player.prepare()
                }
            } catch (t: Throwable) {
                AppLog.logError(0, t)
            }
        }
    }

    fun handleStop(message: JSONObject?) {
        // Media keys pass null, so the logged source is empty.
        AppLog.log(0, "MediaService stop ${message?.optString("source") ?: ""}")
        // Saves first, so the position recorded is the one from before the stop.
        saveCurrentPosition()
        player.stop()
    }

    /**
     * Media keys from the hardware, the notification and the widget. Only ACTION_DOWN acts.
     */
    fun onMediaKeyEvent(keyEvent: KeyEvent): Boolean {
        // Only key-down acts, so each press counts once; other actions return false and are left
        // unhandled.
        if (keyEvent.action != KeyEvent.ACTION_DOWN) {
            return false
        }
        AppLog.log(0, "MediaService key ${keyEvent.keyCode} state: ${player.getState()}")
        when (keyEvent.keyCode) {
            KeyEvent.KEYCODE_MEDIA_PLAY -> play()
            KeyEvent.KEYCODE_MEDIA_PAUSE -> player.pause()
            // isPlaying is true only in STATE_STARTED, so from any other state, paused or
            // preparing, the toggle goes to play.
            KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE, KeyEvent.KEYCODE_HEADSETHOOK -> if (isPlaying()) player.pause() else play()
            // Previous and next keys jump within the file by getJumpMillis; they do not change
            // chapter.
            KeyEvent.KEYCODE_MEDIA_PREVIOUS, KeyEvent.KEYCODE_MEDIA_REWIND -> skip(-player.getJumpMillis())
            KeyEvent.KEYCODE_MEDIA_NEXT, KeyEvent.KEYCODE_MEDIA_FAST_FORWARD -> skip(player.getJumpMillis())
            // Eject is also the key event the notification's delete intent carries, so here it
            // counts as stop.
            KeyEvent.KEYCODE_MEDIA_STOP, KeyEvent.KEYCODE_MEDIA_EJECT -> handleStop(null)
            else -> return false
        }
        return true
    }

    private fun play() {
        val app = getNautilusApp(this)
        // Set before anything else: prepare leaves it to app.initialized whether playback starts,
        // so a play request turns a later preparation into playback.
        app.initialized = true
        if (player.isPrepared) {
            player.start()
        } else if (!player.isPreparing) {
            // The live session is preferred; otherwise the title's open book is used.
            val bookSession = app.currentSession ?: app.currentTitle?.openBook
            if (bookSession != null && bookSession.isAudiobook()) {
                prepare(bookSession, MediaType.PREPARE)
            } else {
                AppLog.log(0, "MediaService play: no audiobook to prepare")
            }
        }
    }

    private fun skip(deltaMs: Int) {
        if (player.isPrepared) {
            // The target is the component position plus the delta: at 120000 with a jump of 30000,
            // next seeks to 150000. Unprepared players ignore skips.
            player.seekTo(player.componentPosition + deltaMs)
        }
    }

    fun isPlaying(): Boolean = player.getState() == PlayerState.STATE_STARTED

    fun isAudioPrepared(): Boolean = player.isPrepared

    /**
     * True only while playing and when url equals the player's built media URL; a null url is
     * false.
     */
    fun isCurrentlyPlaying(url: String?): Boolean = isPlaying() && url != null && url == player.buildMediaUrl()

    /**
     * Sends the audio settings and the player's state to the bifocal view.
     */
    fun refreshState() {
        sendState("bifocal")
    }

    fun onBifocalViewActive() {
        refreshState()
    }

    /**
     * configureAudio runs before the status is built; any failure is logged and no status is sent.
     */
    private fun sendState(destination: String) {
        val app = getNautilusApp(this)
        try {
            app.clientBridge.configureAudio()
            val state = JSONObject()
            state.put("name", "audioproxy:status")
            state.put("dest", destination)
            state.put("state", player.getState().name)
            state.put("playing", isPlaying())
            state.put("prepared", isAudioPrepared())
            state.put("path", player.getMediaName())
            state.put("componentMilliseconds", player.componentPosition)
            state.put("position", player.getCurrentPosition())
            state.put("duration", player.getDuration())
            state.put("playbackRate", player.getSpeed().toDouble())
            app.clientBridge.sendMessage(state)
        } catch (t: Throwable) {
            AppLog.logError(0, t)
        }
    }

    /**
     * The name gets the "audioproxy:" prefix and always goes to the bifocal view.
     */
    fun sendAudioProxyEvent(name: String) {
        try {
            val event = JSONObject()
            event.put("name", "audioproxy:$name")
            event.put("dest", "bifocal")
            getNautilusApp(this).clientBridge.sendMessage(event)
        } catch (t: Throwable) {
            AppLog.logError(0, t)
        }
    }

    /**
     * "audioproxy:*" messages from the web reader, posted by ShellBridge on the bus.
     */
    @Subscribe
    fun onEvent(event: AudioEvent) {
        // substringAfter returns the whole string when the prefix is missing, so "audioproxy:seek"
        // and "seek" both give "seek".
        val message = event.content ?: return
        val verb = message.optString("name").substringAfter("audioproxy:")
        // EventBus's default mode delivers on the posting thread, so handling is moved to the main
        // thread, where the player is driven.
        getNautilusApp(this).mainHandler.post {
            try {
                handleAudioMessage(verb, message)
            } catch (t: Throwable) {
                AppLog.logError(0, t)
            }
        }
    }

    private fun handleAudioMessage(verb: String, message: JSONObject) {
        AppLog.log(0, "MediaService audioproxy:$verb")
        when (verb) {
            "play" -> play()
            "pause" -> player.pause()
            "stop" -> handleStop(message)
            "seek" -> handleSeek(
                if (message.has("href")) message.optString("href") else message.optString("path", null),
                if (message.has("position")) message.optLong("position") else message.optLong("componentMilliseconds"),
                MediaType.BIFOCAL
            )
            "options", "configure" -> player.applyOptions(message)
            "rate" -> {
                // A missing rate means 1.0; it is stored in Preferences before it is applied to
                // the player.
                val rate = message.optDouble("playbackRate", 1.0).toFloat()
                Preferences.setRate(this, rate)
                player.setSpeed(rate)
            }
            "status" -> sendState(message.optString("source", "bifocal"))
            else -> AppLog.log(0, "MediaService unknown audioproxy message: $verb")
        }
    }

    /**
     * Records the playing position in the current session. The first save after playback starts
     * opens a listening session.
     */
    fun saveCurrentPosition() {
        try {
            // Without a session nothing is recorded, and playingAtLastSave keeps its old value.
            val bookSession = getNautilusApp(this).currentSession ?: return
            val playing = isPlaying()
            // Example: paused at the last save and playing now gives first = true; a second save
            // while still playing gives false; a save while paused resets the flag for the next
            // start.
            val first = playing && !playingAtLastSave
            playingAtLastSave = playing
            val position = player.componentPosition
            if (debugMode) {
                AppLog.log(0, "MediaService save position: $position first: $first spine: ${bookSession.currentSpineIndex}")
            }
            bookSession.recordPosition(position, first, false)
        } catch (t: Throwable) {
            AppLog.logError(0, t)
        }
    }

    /**
     * Records the closing position before the player stops.
     */
    fun notifyPrestop() {
        try {
            val bookSession = getNautilusApp(this).currentSession ?: return
            // Reset so the first save after playback starts again counts as first.
            playingAtLastSave = false
            // Passes true as the third argument, where saveCurrentPosition passes false.
            bookSession.recordPosition(player.componentPosition, false, true)
        } catch (t: Throwable) {
            AppLog.logError(0, t)
        }
    }

    /**
     * Shows the playing title, its chapter and its cover in the notification; the service stays in
     * the foreground while playing.
     */
    fun updateNotificationMetadata(resume: Boolean) {
        try {
            val app = getNautilusApp(this)
            val title = app.currentTitle ?: return
            val bookSession = app.currentSession
            // The chapter is the mark at the current spine index and position; without one, the
            // text falls back to the title's creator.
            val chapter = bookSession?.getMarkAt(bookSession.currentSpineIndex, player.componentPosition)?.title
            // May start a background load and return with coverBitmap still null; this
            // notification then has no large icon, and the load callback rebuilds it.
            loadCover(title)

            val manager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
            // Channels exist only from API 26; the channel is created once with low importance, so
            // updates make no sound.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && manager.getNotificationChannel(CHANNEL_ID) == null) {
                manager.createNotificationChannel(NotificationChannel(CHANNEL_ID, getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW))
            }

            val contentIntent = Intent(this, Activity_Main::class.java)
            contentIntent.putExtra("notification", "true")
            contentIntent.addFlags(Flags.getActivityIntentFlags())

            val deleteIntent = Intent(this, BroadcastReceiver_MediaButton::class.java)
            deleteIntent.putExtra("notification", "true")
            deleteIntent.putExtra(Intent.EXTRA_KEY_EVENT, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_EJECT))

            val playing = isPlaying()
            @Suppress("DEPRECATION")
            val builder = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) Notification.Builder(this, CHANNEL_ID) else Notification.Builder(this)
            builder.setSmallIcon(R.drawable.ic_logo_icon)
                .setContentTitle(title.title)
                .setContentText(chapter ?: title.creator)
                .setLargeIcon(coverBitmap)
                .setContentIntent(PendingIntent.getActivity(this, 1, contentIntent, Flags.getPendingIntentFlags()))
                .setDeleteIntent(PendingIntent.getBroadcast(this, 5, deleteIntent, Flags.getPendingIntentFlags()))
                .setOngoing(playing)
                .setOnlyAlertOnce(!resume)
                .setShowWhen(false)
                .setVisibility(Notification.VISIBILITY_PUBLIC)
            val notification = builder.build()

            // Starting to play promotes the service with this notification; pausing in the
            // foreground detaches the notification so it stays visible, and notify then updates
            // it. Every other case only updates the notification.
            if (playing && !inForeground) {
                startForeground(NOTIFICATION_ID, notification)
                inForeground = true
            } else {
                if (!playing && inForeground) {
                    stopForeground(STOP_FOREGROUND_DETACH)
                    inForeground = false
                }
                manager.notify(NOTIFICATION_ID, notification)
            }
        } catch (t: Throwable) {
            AppLog.logError(0, t)
        }
    }

    private fun clearNotification() {
        if (inForeground) {
            // REMOVE drops the foreground notification, and cancel also covers the case where the
            // service was never in the foreground.
            stopForeground(STOP_FOREGROUND_REMOVE)
            inForeground = false
        }
        (getSystemService(NOTIFICATION_SERVICE) as NotificationManager).cancel(NOTIFICATION_ID)
    }

    // The cover comes through the cover provider (BitmapLoader), once per title, off the main
    // thread; the notification is shown again when it arrives.
    private fun loadCover(title: TitleMetadata) {
        val url = title.coverUrl
        // The same URL means no reload and the cached bitmap stays; a null URL equal to a null
        // coverUrl also returns here.
        if (url == coverUrl) {
            return
        }
        coverUrl = url
        coverBitmap = null
        scope.launch {
            val bitmap = BitmapLoader.loadBitmap(url)
            getNautilusApp(this@NautilusMediaLibraryService).mainHandler.post {
                // Drops a late result when the title's URL changed during the load; a failed load
                // leaves the icon empty.
                if (url == coverUrl && bitmap != null) {
                    coverBitmap = bitmap
                    updateNotificationMetadata(false)
                }
            }
        }
    }

    /**
     * Puts the current title id into the session extras (read back on resumption) and refreshes
     * the notification.
     */
    fun refreshSession() {
        // Copies the current extras, so only the title id entry changes.
        val extras = Bundle(session.getSessionExtras())
        extras.putString(titleIdKey, getNautilusApp(this).currentTitle?.titleId)
        session.setSessionExtras(extras)
        updateNotificationMetadata(false)
    }

    /**
     * Stops other audio (speech) before a new source plays.
     */
    fun releaseAudio() {
        try {
            getNautilusApp(this).speechBridge?.stop()
        } catch (t: Throwable) {
            AppLog.logError(0, t)
        }
    }

    fun showError(message: String?) {
        val app = getNautilusApp(this)
        app.mainHandler.post {
            // Without a message, the widget-unavailable string is shown.
            app.showToast(message ?: getString(R.string.ui_string_widget_unavailable))
        }
    }

    /**
     * Plays the title matching the query (by title, then by creator), or the most recently played
     * title when nothing matches or the query is empty.
     */
    fun playFromSearch(query: String?) {
        val app = getNautilusApp(this)
        var metadata: TitleMetadata? = null
        if (!query.isNullOrEmpty()) {
            // A title match wins; the creator is searched only when no title matches.
            metadata = app.searchTitle(MediaStore.EXTRA_MEDIA_TITLE, query) ?: app.searchTitle(MediaStore.EXTRA_MEDIA_ARTIST, query)
        }
        if (metadata == null) {
            // Falls back to the first playable title in TitleComparator order, the same order the
            // browse root uses.
            metadata = app.playableTitles.getValue()?.sortedWith(TitleComparator())?.firstOrNull()
        }
        AppLog.log(0, "MediaService playFromSearch '$query': ${metadata?.titleId}")
        if (metadata == null) {
            return
        }
        // The item is built on the calling thread; setting initialized on the main thread makes
        // this preparation start playing.
        val item = buildResumeItem(metadata)
        app.mainHandler.post {
            app.initialized = true
            player.setMediaItem(item)
            player.prepare()
        }
    }

    fun buildResumeItem(metadata: TitleMetadata): MediaItem = buildItem(metadata, MediaType.RESUME, 0, Bundle())

    fun isDebugMode(): Boolean = debugMode

    fun setDebugMode(enabled: Boolean) {
        debugMode = enabled
        AppLog.log(0, "MediaService debug mode: $enabled")
    }

    /**
     * An item for a title: its id encodes type, index and title id; its metadata extras carry
     * them too, with any extras given.
     */
    private fun buildItem(metadata: TitleMetadata?, type: MediaType, index: Int, extras: Bundle): MediaItem {
        // Writes into the caller's bundle, so path and position put there by prepare or handleSeek
        // travel with the item.
        extras.putString(itemTypeKey, type.name)
        extras.putString(titleIdKey, metadata?.titleId)
        extras.putInt(navIndexKey, index)
        val mediaMetadata = MediaMetadata.Builder()
            .setTitle(metadata?.title)
            .setSubtitle(metadata?.creator)
            .setExtras(extras)
            .setArtworkUri(metadata?.coverUri)
            .build()
        // Example: a RESUME item for title "t42" gets the id "RESUME|0|t42"; a null title id gives
        // "RESUME|0|null".
        return MediaItem.Builder().setMediaId(buildMediaId(type, metadata?.titleId, index)).setMediaMetadata(mediaMetadata).build()
    }

    // Root children: the playable titles, most recently played first.
    private fun buildTitleItems(): List<MediaItem> =
        (getNautilusApp(this).playableTitles.getValue() ?: emptyList()).sortedWith(TitleComparator()).map { buildResumeItem(it) }

    // A title's children: its chapters, then its bookmarks.
    private fun buildNavItems(metadata: TitleMetadata): List<MediaItem> {
        val items = ArrayList<MediaItem>()
        val openBook = metadata.openBook ?: return items
        // Chapters and bookmarks are indexed separately, each from 0; the type segment of the id
        // tells them apart.
        openBook.tocEntries.forEachIndexed { i, entry -> items.add(buildNavItem(metadata, MediaType.CHAPTER, i, entry.title)) }
        openBook.marks.forEachIndexed { i, mark -> items.add(buildNavItem(metadata, MediaType.BOOKMARK, i, mark.title)) }
        return items
    }

    private fun buildNavItem(metadata: TitleMetadata, type: MediaType, index: Int, name: String?): MediaItem {
        val extras = Bundle()
        extras.putString(itemTypeKey, type.name)
        extras.putString(titleIdKey, metadata.titleId)
        extras.putInt(navIndexKey, index)
        val mediaMetadata = MediaMetadata.Builder()
            .setTitle(name)
            .setSubtitle(metadata.title)
            .setExtras(extras)
            .setArtworkUri(metadata.coverUri)
            .build()
        return MediaItem.Builder().setMediaId(buildMediaId(type, metadata.titleId, index)).setMediaMetadata(mediaMetadata).build()
    }

    /**
     * Library callback: the root of the browse tree.
     */
    fun onGetLibraryRoot(): MediaItem =
        MediaItem.Builder().setMediaId(ROOT_ID).setMediaMetadata(MediaMetadata.Builder().setTitle(getString(R.string.app_name)).build()).build()

    /**
     * Library callback: the children of a node. Until the titles arrive, the root waits for them.
     */
    fun onGetChildren(parentId: String): SettableFuture<Any?> {
        val future = SettableFuture.create<Any?>()
        val app = getNautilusApp(this)
        if (parentId == ROOT_ID) {
            if (app.playableTitles.getValue() == null) {
                // The caller gets the future unset; it is completed from the IO scope by
                // DelayedResult.
                scope.launch { DelayedResult(future, this@NautilusMediaLibraryService).execute() }
            } else {
                future.set(buildTitleItems())
            }
        } else {
            val extras = buildExtrasFromId(parentId)
            val metadata = app.findTitleById(extras.getString(titleIdKey))
            // Only RESUME ids have children; chapter, bookmark, unparsable or unknown-title ids
            // get an empty list.
            future.set(if (metadata != null && extras.getString(itemTypeKey) == MediaType.RESUME.name) buildNavItems(metadata) else emptyList<MediaItem>())
        }
        return future
    }

    /**
     * Library callback: one item by its media id, or null.
     */
    fun onGetItem(mediaId: String): SettableFuture<Any?> {
        val future = SettableFuture.create<Any?>()
        val extras = buildExtrasFromId(mediaId)
        val metadata = getNautilusApp(this).findTitleById(extras.getString(titleIdKey))
        // The type comes from the id's first segment; a name that is not a MediaType gives null,
        // and so a null item.
        val type = MediaType.values().firstOrNull { it.name == extras.getString(itemTypeKey) }
        future.set(
            when {
                metadata == null || type == null -> null
                type == MediaType.RESUME -> buildResumeItem(metadata)
                else -> buildNavItems(metadata).firstOrNull { it.mediaId == mediaId }
            }
        )
        return future
    }

    /**
     * Session callback for a system resumption request (e.g. Bluetooth play): the item to resume,
     * or a cancelled future.
     */
    fun onPlaybackResumption(mediaSession: MediaSession): SettableFuture<Any?> {
        val future = SettableFuture.create<Any?>()
        // The future is returned at once and completed by PlaybackResumeCoroutine on the IO scope.
        scope.launch { PlaybackResumeCoroutine(this@NautilusMediaLibraryService, mediaSession, future).resume() }
        return future
    }

    companion object {
        const val itemTypeKey = "itemType"
        const val pathKey = "path"
        const val titleIdKey = "titleId"
        const val positionKey = "position"
        const val navIndexKey = "navIndex"
        /**
         * Upper-case aliases hold the same strings as the lower-case keys.
         */
        const val ITEM_TYPE_KEY = itemTypeKey
        const val PATH_KEY = pathKey
        const val TITLE_ID_KEY = titleIdKey
        const val ROOT_ID = "root"
        private const val CHANNEL_ID = "audio"
        /**
         * The one id shared by startForeground, notify and cancel, so each call acts on the same
         * notification.
         */
        private const val NOTIFICATION_ID = 7001

        @JvmStatic
        fun buildMediaId(type: MediaType, titleId: String?, index: Int): String = "${type.name}|$index|$titleId"

        /**
         * Type, nav index and title id back from a media id; an id of another form gives an
         * empty bundle.
         */
        @JvmStatic
        fun buildExtrasFromId(mediaId: String): Bundle {
            val extras = Bundle()
            // With limit 3, a title id that contains "|" stays whole: "CHAPTER|2|a|b" gives type
            // CHAPTER, index 2 and title "a|b". A non-numeric index becomes 0; "foo" splits into
            // one part and gives an empty bundle.
            val parts = mediaId.split("|", limit = 3)
            if (parts.size == 3 && MediaType.values().any { it.name == parts[0] }) {
                extras.putString(itemTypeKey, parts[0])
                extras.putInt(navIndexKey, parts[1].toIntOrNull() ?: 0)
                extras.putString(titleIdKey, parts[2])
            }
            return extras
        }

        /**
         * Waits up to timeoutMs for the playable titles, then gives the browse root's items (none
         * when the titles did not come).
         */
        @JvmStatic
        suspend fun awaitTitlesEntry(service: NautilusMediaLibraryService, timeoutMs: Long): List<MediaItem> {
            val app = getNautilusApp(service)
            // Polls every 100 ms; on timeout withTimeoutOrNull returns null, and the items are
            // built from whatever is there, an empty list when the titles are still null.
            withTimeoutOrNull(timeoutMs) {
                while (app.playableTitles.getValue() == null) {
                    delay(100)
                }
            }
            return service.buildTitleItems()
        }

        @JvmStatic
        fun getNautilusApp(service: NautilusMediaLibraryService): NautilusApp = service.application as NautilusApp
    }
}
