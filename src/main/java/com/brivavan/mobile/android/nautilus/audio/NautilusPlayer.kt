/*
 * Wraps a media3 Player and keeps a separate PlayerState. That state moves between idle,
 * preparing, prepared, started, paused, stopped and error through this class's own prepare, start,
 * pause, stop and seekTo calls and through listener callbacks from the wrapped player. Most
 * transitions are posted to the app's main handler, so the state changes after the calling method
 * returns. Positions reported to callers are mapped through the current session into title-wide
 * values, while seeks and pause points stay in the wrapped player's own units. While playing, a
 * repeating timer saves the position and refreshes notification metadata, and sleep timers pause
 * playback after a delay or at a title position. The expected order is to set a media item, call
 * prepare(), and let the first ready report move the state to prepared and, when allowed, start
 * playback.
 */
package com.brivavan.mobile.android.nautilus.audio

import app.bridge.AppLog
import app.bridge.Preferences
import app.playback.PlayerState
import com.brivavan.mobile.android.nautilus.NautilusApp
import androidx.media3.common.ForwardingPlayer
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackParameters
import androidx.media3.common.Player
import androidx.media3.common.TrackSelectionParameters
import java.util.Date
import java.util.Timer
import java.util.TimerTask
import kotlin.math.abs
import org.json.JSONObject

/**
 * Forwarding player that keeps its own playback state and handles sleep timers, playback speed
 * and position saving for [NautilusMediaLibraryService].
 */
class NautilusPlayer(
    player: Player,
    private val service: NautilusMediaLibraryService
) : ForwardingPlayer(player) {
    /**
     * Default skip interval in milliseconds. applyOptions() replaces and stores it, and it is only
     * handed out through getJumpMillis(), never used by this class itself.
     */
    private var jumpMillis = 15_000
    /**
     * Repeating tick timer created by startPositionTimer(). stopPlaybackTimer() cancels it but
     * leaves the field pointing at the cancelled Timer until the next start replaces it.
     */
    private var playbackTimer: Timer? = null
    /**
     * At most one sleep timer runs, because both scheduling methods cancel the previous one first.
     */
    private var sleepTimer: Timer? = null
    private var pendingResume = false
    /**
     * Becomes true from a real seek in seekTo() or from restoreSeek(). A seek discontinuity, a
     * ready report, start(), or a seek to the current position clears it.
     */
    private var seekPending = false
    /**
     * Last seek target or pause point, always in wrapped-player units as read from
     * componentPosition. Others read it through getSeekPosition().
     */
    private var seekPosition = 0L
    /**
     * Path extra taken from the current item on the first ready report after prepare().
     * buildMediaUrl() and extractPartName() read it.
     */
    private var mediaName: String? = null
    /**
     * lastPosition and lastState only throttle the log in getCurrentPosition() and affect no
     * returned value.
     */
    private var lastPosition = 0L
    private var lastState: PlayerState? = null
    /**
     * This class's own state, which can differ from the wrapped player's playback state. Every
     * public control method branches on it.
     */
    private var state = PlayerState.STATE_IDLE
    /**
     * Requested speed, read from the stored rate. The value the wrapped player reports is getPlaybackParameters().speed.
     */
    private var speed : Float = Preferences.getRate(NautilusApp.getInstance())

    /**
     * Added straight to the wrapped player in init, so the player argument in these callbacks is
     * that wrapped player, not this wrapper.
     */
    private val listener = object : Player.Listener {
        // Starts at 0, which is PLAYBACK_SUPPRESSION_REASON_NONE, so the first callback cannot
        // trigger the rewind.
        private var suppressionReason = 0

        override fun onPlaybackSuppressionReasonChanged(reason: Int) {
            super.onPlaybackSuppressionReasonChanged(reason)
            AppLog.log(0, "NautilusPlayer playback suppression changed; reason: $reason; playerState: $state")
            // The reason stored by the previous call is compared with the new one, so the rewind
            // runs only on a change from TRANSIENT_AUDIO_FOCUS_LOSS to NONE, not on every NONE. It applies only while state is
            // STATE_STARTED and is skipped when the adjusted position equals componentPosition.
            if (reason == Player.PLAYBACK_SUPPRESSION_REASON_NONE
                && suppressionReason == Player.PLAYBACK_SUPPRESSION_REASON_TRANSIENT_AUDIO_FOCUS_LOSS
            ) {
                if (state == PlayerState.STATE_STARTED) {
                    val newPosition = adjustedInterruptPosition()
                    // For a non-audiobook session adjustedInterruptPosition() returns
                    // componentPosition unchanged, so no seek is issued. For an audiobook at 60000
                    // ms it returns 58000 and the seek goes ahead.
                    if (newPosition != componentPosition) {
                        // Goes through the overridden seekTo(), so the seek is posted to the main
                        // handler and marks seekPending.
                        this@NautilusPlayer.seekTo(newPosition)
                    }
                }
            }
            // Stored after the check so the next callback compares against this reason.
            suppressionReason = reason
        }

        override fun onEvents(player: Player, events: Player.Events) {
            super.onEvents(player, events)
            // Brings the kept state in line when getPlayWhenReady() turns false while this class still holds
            // STATE_STARTED. Without an item getCurrentMediaItem() the state becomes STATE_STOPPED rather than
            // STATE_PAUSED.
            if (!player.getPlayWhenReady() && state == PlayerState.STATE_STARTED){
                AppLog.log(0, "NautilusPlayer onEvent change state, stop timer")
                // Both timers are cancelled so no tick save or sleep check fires while the wrapped
                // player is no longer set to play.
                stopPlaybackTimer()
                stopSleepTimer()
                state = if(player.getCurrentMediaItem() == null) PlayerState.STATE_STOPPED else PlayerState.STATE_PAUSED
                // Saving after the state change records where playback stopped, and the widgets
                // then show the new state.
                service.saveCurrentPosition()
                NautilusApp.getInstance().updateAppWidgets()
            }
        }

        // Logged only through logMediaChange(), which stays quiet for a single item without
        // repeat.
        override fun onMediaItemTransition(mediaItem: MediaItem?, reason: Int) {
            super.onMediaItemTransition(mediaItem, reason)
            logMediaChange("onMediaItemTransition", reason)
        }

        override fun onPositionDiscontinuity(oldPosition: Player.PositionInfo, newPosition: Player.PositionInfo, reason: Int) {
            when (reason) {
                // A completed seek ends the pending seek marked in seekTo() and stores the
                // position the seek reached.
                Player.DISCONTINUITY_REASON_SEEK -> {
                    seekPending = false
                    service.saveCurrentPosition()
                }
                // Removing the current item goes through the overridden stop(), which posts the
                // shutdown and clears the remaining items. Other discontinuity reasons are
                // ignored.
                Player.DISCONTINUITY_REASON_REMOVE -> {
                    this@NautilusPlayer.stop()
                }
            }
        }

        override fun onPlaybackParametersChanged(playbackParameters: PlaybackParameters) {
            super.onPlaybackParametersChanged(playbackParameters)
            AppLog.log(0, "NautilusPlayer playbackParameters changed. playerSpeed: ${playbackParameters.speed}")
            // When the reported speed differs, verifySpeed() changes the offload setting and
            // reapplies the speed. That sets the parameters again and brings another call here.
            verifySpeed()
        }

        override fun onPlaybackStateChanged(playbackState: Int) {
            when (playbackState) {
                Player.STATE_BUFFERING -> {
                    AppLog.log(0, "NautilusPlayer PlayerState Buffering")
                }
                Player.STATE_ENDED -> {
                    AppLog.log(0, "NautilusPlayer PlayerState END")
                    // An end report is acted on only while the wrapped player still holds a
                    // current item, so an end after the items are cleared changes nothing.
                    if (this@NautilusPlayer.getWrappedPlayer().getCurrentMediaItem() != null) {
                        handleCompletion()
                    }
                }
                Player.STATE_READY -> {
                    val app = NautilusApp.getInstance()
                    app.mediaService.refreshSession()
                    val item = this@NautilusPlayer.getWrappedPlayer().getCurrentMediaItem()
                    val mediaMetadata = item?.mediaMetadata
                    // Extras come from the item's media metadata when present, otherwise from its
                    // request metadata. Either may be null, which leaves type and path null.
                    val extras = if (mediaMetadata?.extras != null) mediaMetadata.extras else item?.requestMetadata?.extras
                    val type = extras?.getString(NautilusMediaLibraryService.ITEM_TYPE_KEY)

                    // Only the first ready report after markPreparing() takes this branch. Later
                    // ready reports, for example after buffering or a seek, skip it.
                    if (state === PlayerState.STATE_PREPARING) {
                        state = PlayerState.STATE_PREPARED

                        // For these item types playWhenReady is forced true, so the
                        // automatic-start check below cannot hold back playback.
                        if (type != null && type in listOf("RESUME", "BOOKMARK", "CHAPTER")) {
                            this@NautilusPlayer.setPlayWhenReady(true)
                        }

                        setMediaName(extras?.getString(NautilusMediaLibraryService.PATH_KEY))

                        // The current session is asked to move to the file named by the path
                        // extra, which may be null.
                        app.currentSession?.seekToHref(getMediaName())
                    }

                    if (seekPending) {
                        service.saveCurrentPosition()
                        seekPending = false
                    }

                    service.saveCurrentPosition()
                    AppLog.log(
                        0,
                        "NautilusPlayer PlayerState READY. isStreaming: $isStreaming, autoPlay: ${app.initialized}, type: $type playWhenReady: ${this@NautilusPlayer.getPlayWhenReady()} ${extractPartName()}"
                    )
                    // Automatic start is skipped only when getPlayWhenReady() is false, initialized is false and
                    // the session is absent or an audiobook. The state then stays STATE_PREPARED
                    // until start() is called.
                    if (!this@NautilusPlayer.getPlayWhenReady() && !app.initialized && (app.currentSession == null || app.currentSession!!.isAudiobook())) {
                        // wait until playback is requested
                        return
                    }

                    // start() is posted and does nothing from STATE_STARTED, so repeated ready
                    // reports while playing do not restart the timers or reapply the speed.
                    start()
                }
                else -> {
                    AppLog.log(0, "NautilusPlayer PlayerState $playbackState")
                }
            }
        }
    }

    init {
        player.addListener(listener)
    }

    /**
     * Unmapped value from super.getCurrentPosition(). Seeks, pauses and rewinds compare against this, while getCurrentPosition()
     * returns the session-mapped value.
     */
    val componentPosition : Long
        get() = super.getCurrentPosition()

    /**
     * The wrapped position is mapped through the session's toBookPosition(); with no session the
     * result is 0. lastPosition is updated on every call, so the log threshold compares
     * consecutive calls. With a last value of 10000, a new 10500 logs nothing and 11200 logs, as
     * does any state change.
     */
    override fun getCurrentPosition(): Long {
        val session = NautilusApp.getInstance().currentSession
        val pos = session?.toBookPosition(super.getCurrentPosition()) ?: 0L
        try {
            if (abs(pos - lastPosition) > 1000 || lastState !== state) {
                AppLog.log(0, "NautilusPlayer getCurrentPosition cumulativePos: $pos partPos: ${super.getCurrentPosition()} playerState: ${state.name}")
            }
            lastPosition = pos
            lastState = state
        } catch (e: Throwable) {
            AppLog.reportException("", e)
        }
        return pos
    }

    /**
     * Title total from the session, matching the title-wide positions from getCurrentPosition(). Without a session
     * it is 0.
     */
    override fun getDuration(): Long {
        val session = NautilusApp.getInstance().currentSession
        return session?.totalDuration ?: 0
    }

    val isPreparing: Boolean
        /**
         * Returns true if the player is currently preparing.
         */
        get() = state === PlayerState.STATE_PREPARING

    val isIdleOrStopped: Boolean
        /**
         * Checks if the player is currently idle or stopped.
         *
         * @return true if the player is idle, end, error, stopped or completed, false
         * otherwise.
         */
        get() = state === PlayerState.STATE_IDLE ||
                state === PlayerState.STATE_END ||
                state === PlayerState.STATE_ERROR ||
                state === PlayerState.STATE_STOPPED ||
                state === PlayerState.STATE_PLAYBACK_COMPLETED

    val isPrepared: Boolean
        /**
         * Returns true if the player is currently prepared, whether paused or started
         */
        get() = (
            state === PlayerState.STATE_PREPARED
                || state === PlayerState.STATE_PAUSED
                || state === PlayerState.STATE_STARTED
            )

    /**
     * A null item or URI becomes the text "null" and yields false. Both http and https URIs count
     * as streaming.
     */
    val isStreaming: Boolean
        get() {
            val item = getWrappedPlayer().getCurrentMediaItem()
            val uri = item?.localConfiguration?.uri
            return uri.toString().startsWith("http")
        }

    /**
     * Always false.
     */
    val isLocalOnly: Boolean
        get() = false

    /**
     * Session controllers are offered no seeking, timeline, repeat or shuffle commands. They are
     * always offered play/pause and media item commands, whatever the wrapped player supports.
     */
    override fun getAvailableCommands(): Player.Commands {
        // adjust the commands offered by the wrapped player
        return super.getAvailableCommands().buildUpon()
            .remove(Player.COMMAND_GET_TIMELINE)
            .remove(Player.COMMAND_SEEK_IN_CURRENT_MEDIA_ITEM)
            .remove(Player.COMMAND_SEEK_TO_PREVIOUS)
            .remove(Player.COMMAND_SEEK_TO_NEXT)
            .remove(Player.COMMAND_SEEK_TO_PREVIOUS_MEDIA_ITEM)
            .remove(Player.COMMAND_SEEK_TO_NEXT_MEDIA_ITEM)
            .remove(Player.COMMAND_SEEK_BACK)
            .remove(Player.COMMAND_SEEK_FORWARD)
            .remove(Player.COMMAND_SET_REPEAT_MODE)
            .remove(Player.COMMAND_SET_SHUFFLE_MODE)
            .add(Player.COMMAND_PLAY_PAUSE)
            .add(Player.COMMAND_GET_CURRENT_MEDIA_ITEM)
            .add(Player.COMMAND_CHANGE_MEDIA_ITEMS)
            .add(Player.COMMAND_SET_MEDIA_ITEM)
            .build()
    }

    override fun addMediaItems(mediaItems: List<MediaItem>) {
        super.addMediaItems(mediaItems)
        logMediaChange("addMediaItems", null)
    }

    override fun addMediaItems(index: Int, mediaItems: List<MediaItem>) {
        super.addMediaItems(index, mediaItems)
        logMediaChange("addMediaItemsIndex", null)
    }

    /**
     * A failure in the wrapped call is not rethrown. handleError() pauses and moves the state to
     * STATE_ERROR, so callers learn of it only through the error event.
     */
    override fun replaceMediaItem(index: Int, mediaItem: MediaItem) {
        try {
            super.replaceMediaItem(index, mediaItem)
        } catch (e: Throwable) {
            handleError()
            AppLog.log(0, "NautilusPlayer replaceMediaItem error ${e.message}")
        }
    }

    /**
     * Only a successful set is logged. Failures take the same error path as replaceMediaItem().
     */
    override fun setMediaItem(mediaItem: MediaItem) {
        try {
            super.setMediaItem(mediaItem)
            logMediaChange("setMediaItem", null)
        } catch (e: Throwable) {
            handleError()
            AppLog.log(0, "NautilusPlayer setMediaItem error ${e.message}")
        }
    }

    override fun setMediaItems(mediaItems: List<MediaItem>, resetPosition: Boolean) {
        try {
            super.setMediaItems(mediaItems, resetPosition)
        } catch (e: Throwable) {
            handleError()
            AppLog.log(0, "NautilusPlayer setMediaItems error ${e.message}")
        }
    }

    override fun setMediaItems(mediaItems: List<MediaItem>, index: Int, position: Long) {
        try {
            super.setMediaItems(mediaItems, index, position)
        } catch (e: Throwable) {
            handleError()
            AppLog.log(0, "NautilusPlayer setMediaItems error ${e.message}")
        }
    }

    override fun play() {
        // Routing play() through start() keeps controller play requests inside this class's state
        // checks instead of calling the wrapped play() directly.
        start()
    }

    fun start() {
        // The body runs later on the main handler, so getState() read right after start() still
        // returns the old state.
        NautilusApp.getInstance().mainHandler.post {
            try {
                AppLog.log(0, "NautilusPlayer start currentState: $state")
                when(state) {
                    // Only these states can begin playback, and STATE_PLAYBACK_COMPLETED is
                    // accepted alongside paused and prepared.
                    PlayerState.STATE_PAUSED, PlayerState.STATE_PREPARED, PlayerState.STATE_PLAYBACK_COMPLETED -> {
                        state = PlayerState.STATE_STARTED
                        // Forwarded to the wrapped player, which begins playing once it is ready.
                        setPlayWhenReady(true)
                        seekPending = false
                        // applySpeed() posts its own runnable, so the speed is applied after this
                        // block finishes.
                        applySpeed(false)
                        // startPositionTimer() cancels any earlier tick timer before creating a
                        // new one, so only one runs.
                        startPositionTimer()
                        markLastPlayed()
                    }
                    PlayerState.STATE_STARTED, PlayerState.STATE_PREPARING -> {
                        // noop
                    }
                    else -> {
                        // Any other state, such as STATE_IDLE, STATE_STOPPED, STATE_ERROR or
                        // STATE_END, is treated as an error.
                        AppLog.log(0, "NautilusPlayer start error. ${state.name}")
                        handleError()
                    }
                }
                NautilusApp.getInstance().updateAppWidgets()
            }
            catch (ex: Throwable) {
                AppLog.logError(1230, ex)
                // A failure while starting falls back to stop(), which posts its work again.
                stop()
            }
        }
    }

    override fun stop() {
        // Logged at call time with the current state. The rest runs later on the main handler.
        AppLog.log(0, "NautilusPlayer stop ${state.name}")
        NautilusApp.getInstance().mainHandler.post {
            // The tick timer is cancelled in every state, even in those the switch below ignores.
            stopPlaybackTimer()
            if (NautilusApp.getInstance().currentSession?.isAudiobook() == true) {
                // For audiobook sessions the service is notified before the state change and the
                // wrapped stop.
                service.notifyPrestop()
            }
            try {
                // STATE_IDLE and STATE_PREPARING are ignored, and any other unlisted state counts
                // as an error.
                when(state) {
                    // STATE_STOPPED is listed so a repeated stop still stops the wrapped player
                    // and clears its items.
                    PlayerState.STATE_PAUSED, PlayerState.STATE_PLAYBACK_COMPLETED, PlayerState.STATE_PREPARED, PlayerState.STATE_STARTED, PlayerState.STATE_STOPPED -> {
                        state = PlayerState.STATE_STOPPED
                        super.stop()
                        // Clearing the items leaves the wrapped player with no current item, which
                        // the STATE_ENDED handler and onEvents both check.
                        clearMediaItems()
                        // Clearing initialized means a later ready report waits for an explicit
                        // start when getPlayWhenReady() is false and the session is absent or an audiobook.
                        NautilusApp.getInstance().initialized = false
                    }
                    PlayerState.STATE_IDLE, PlayerState.STATE_PREPARING -> {
                        // noop
                    }
                    else -> {
                        handleError()
                    }
                }
            }
            catch (ex: Throwable) {
                AppLog.logError(1231, ex)
            }
            NautilusApp.getInstance().updateAppWidgets()
        }
    }

    override fun pause() {
        NautilusApp.getInstance().mainHandler.post {
            try {
                // Cleared on every pause call, whatever the state, so a later ready report or
                // same-position seek will not start playback by itself.
                NautilusApp.getInstance().initialized = false
                when(state) {
                    PlayerState.STATE_STARTED -> {
                        try {
                            AppLog.log(0, "NautilusPlayer pause cumulativePosition: ${getCurrentPosition()}; componentPosition: $componentPosition; requestedSpeed: $speed; playerSpeed: ${getPlaybackParameters().speed}")
                        }
                        catch (e: Throwable) {
                        }
                        // State is set before super.pause(), so a listener call made during it already
                        // sees STATE_PAUSED and onEvents skips its own stop handling.
                        state = PlayerState.STATE_PAUSED
                        super.pause()
                        // The pause point is kept in wrapped units, not as the title-wide getCurrentPosition()
                        // value.
                        seekPosition = componentPosition

                        stopPlaybackTimer()
                        NautilusApp.getInstance().updateAppWidgets()
                        service.saveCurrentPosition()
                    }
                    PlayerState.STATE_PAUSED -> {
                        // noop
                    }
                    else -> {
                        // Other states are only logged, and the state is not changed.
                        AppLog.log(0, "NautilusPlayer pause: ${state.name}")
                    }
                }
            } catch (e: Exception) {
                AppLog.logError(1234, e)
            }
        }
    }

    override fun prepare() {
        if (!isIdleOrStopped) {
            stop()
        }

        // Without a current item nothing is prepared and the state is left as it was.
        if (getCurrentMediaItem() != null) {
            val item = getCurrentMediaItem()
            val mediaMetadata = item?.mediaMetadata
            val extras = if (mediaMetadata?.extras != null) mediaMetadata?.extras else item?.requestMetadata?.extras
            val titleId = extras?.getString(NautilusMediaLibraryService.TITLE_ID_KEY)
            val updateTitle = NautilusApp.getInstance().findTitleById(titleId)
            // When the item belongs to a different title than the current one, that title becomes
            // current and the client bridge is asked to open it in the background.
            if (updateTitle != null && updateTitle.titleId != NautilusApp.getInstance().currentTitle!!.titleId) {
                NautilusApp.getInstance().setCurrentTitle(updateTitle)
                val clientBridge = NautilusApp.getInstance().clientBridge
                clientBridge?.openBackgroundTitle()
            }
            // playWhenReady follows initialized. With initialized false, an audiobook or absent
            // session therefore waits for an explicit start, unless the item type forces
            // playWhenReady.
            setPlayWhenReady(NautilusApp.getInstance().initialized)
            // markPreparing() must run before super.prepare() so the next ready report is handled as the
            // first one after prepare.
            markPreparing()
            AppLog.log(0, "NautilusPlayer prepare ${NautilusApp.getInstance().currentTitle!!.format} playWhenReady: ${getPlayWhenReady()}, type: ${extras?.getString(
                NautilusMediaLibraryService.ITEM_TYPE_KEY, "")}")
            super.prepare()
        }
    }

    /**
     * The target is compared with componentPosition and passed to super.seekTo() unmapped, so it is in
     * the wrapped player's units, not the title-wide units of getCurrentPosition().
     */
    override fun seekTo(position: Long) {
        NautilusApp.getInstance().mainHandler.post {
            AppLog.log(0, "NautilusPlayer seekTo: %s, currentState: %s, componentPosition: %s".format(position, state, componentPosition))
            var newPosition = position

            when(state) {
                // Seeking is accepted in these states, including STATE_IDLE and STATE_END, where
                // only the wrapped seek is issued.
                PlayerState.STATE_END, PlayerState.STATE_IDLE, PlayerState.STATE_PAUSED, PlayerState.STATE_PLAYBACK_COMPLETED, PlayerState.STATE_PREPARED, PlayerState.STATE_STARTED -> {
                    // noop
                }
                PlayerState.STATE_PREPARING -> {
                    AppLog.log(0, "NautilusPlayer seek ignored while preparing.")
                    return@post
                }
                else -> {
                    // STATE_STOPPED and STATE_ERROR reach this branch and trigger handleError()
                    // without seeking.
                    AppLog.log(0, "NautilusPlayer seek error. playerState: ${state.name}")
                    handleError()
                    return@post

                }
            }

            if (newPosition < 0) {
                // Only negative targets are clamped, so -3000 becomes 0. No upper bound is applied
                // here.
                newPosition = 0
            }

            seekPosition = newPosition

            // Seeking to the current position skips the wrapped seek. When initialized and paused
            // or prepared, it starts playback instead. A real seek leaves seekPending true until
            // onPositionDiscontinuity reports reason 1 or the ready handler clears it.
            if (newPosition != componentPosition) {
                seekPending = true
                AppLog.log(0, "seekTo: $seekPosition")
                // The position is saved before the wrapped seek is issued, and again when the seek
                // discontinuity arrives.
                service.saveCurrentPosition()
                super.seekTo(seekPosition)
            } else {
                seekPending = false
                if (NautilusApp.getInstance().initialized && (state === PlayerState.STATE_PAUSED || state === PlayerState.STATE_PREPARED)) {
                    start()
                }
            }
        }
    }

    /**
     * Handles the end of the current file.
     *
     * Plays the next file of the current title if there is one; otherwise stops the player and
     * reports that playback ended.
     */
    fun handleCompletion() {
        var nextHref: String? = null
        val session = NautilusApp.getInstance().currentSession
        // Only audiobook sessions supply a next file, so every other session ends the title at its
        // first completion.
        if (session?.isAudiobook() == true) {
            nextHref = session.getNextHref()
        }
        if (nextHref == null) {
            // end of playlist
            AppLog.log(0, "NautilusPlayer onCompletion end of title")
            stop()
            // stop() posted its runnable first, so this event runs after the stop's work on the
            // main handler.
            NautilusApp.getInstance().mainHandler.post {
                service.sendAudioProxyEvent("ended")
            }
        } else if (NautilusApp.getInstance().currentSession?.isAvailable() == false) {
            AppLog.log(0, "NautilusPlayer onCompletion title not playable")
            handleError()
        } else {
            // next file
            AppLog.log(0, "NautilusPlayer onCompletion play next file")
            // Setting initialized makes the next file's ready report start playback even if
            // playWhenReady is false.
            NautilusApp.getInstance().initialized = true
            service.handleSeek(
                nextHref,
                0,
                NautilusMediaLibraryService.MediaType.SHELL
            )
        }
    }

    /**
     * Sets the access date on the in-memory playableTitles entry whose title id matches the
     * current title. Nothing here persists it, and any failure is ignored.
     */
    private fun markLastPlayed() {
        try {
            val fileList = NautilusApp.getInstance().playableTitles.value
            if (fileList != null) {
                val dbItem = fileList.find {
                    it.titleId == NautilusApp.getInstance().currentTitle?.titleId
                }
                if (dbItem != null) {
                    dbItem.accessDate = Date()
                }
            }
        } catch (e: Throwable) {
        }
    }

    private fun onPlaybackTick() {
        // The timer calls this on its own thread, so the work is posted to the main handler before
        // it touches the player.
        NautilusApp.getInstance().mainHandler.post {
            try {
                // Nothing is saved while isPlaying() is false. pendingResume is passed once and then
                // cleared.
                if (isPlaying()) {
                    service.saveCurrentPosition()
                    service.updateNotificationMetadata(pendingResume)
                    if(pendingResume) {
                        pendingResume = false
                    }
                }
            } catch (ex: Throwable) {
            }
        }
    }

    /**
     * Applies the requested playback speed on the main thread and optionally saves the position.
     */
    private fun applySpeed(savePosition: Boolean) {
        AppLog.log(0, "NautilusPlayer setSpeed $speed")
        NautilusApp.getInstance().mainHandler.post {
            try {
                // Offload is requested only at a speed of 1.0. If getPlaybackParameters().speed later differs from speed,
                // verifySpeed() disables offload and reapplies the speed.
                if (speed == 1.0f) {
                    enableAudioOffload()
                }

                setPlaybackParameters(PlaybackParameters(speed))
            }
            catch (ex: Throwable) {
                AppLog.logError(1238, ex)
            }
            // setSpeed() and applyOptions() pass true to save at once, while start() passes false.
            if (savePosition) {
                service.saveCurrentPosition()
            }
        }
    }

    /**
     * Called from onPlaybackParametersChanged. It compares the speed the wrapped player reports
     * with the requested speed.
     */
    private fun verifySpeed() {
        try {
            if (getPlaybackParameters().speed != speed) {
                AppLog.log(0, "NautilusPlayer speed mismatch detected. Disable audio offload. requestedSpeed: $speed; playerSpeed: ${getPlaybackParameters().speed}")
                disableAudioOffload()
            } else {
                AppLog.log(0, "NautilusPlayer speed verified. requestedSpeed: $speed; playerSpeed: ${getPlaybackParameters().speed}; audio offload enabled: ${getTrackSelectionParameters().audioOffloadPreferences.audioOffloadMode == TrackSelectionParameters.AudioOffloadPreferences.AUDIO_OFFLOAD_MODE_ENABLED}")
            }
        } catch (e: Throwable) {
            e.printStackTrace()
        }
    }

    /**
     * Disables audio offload for the current player and reapplies the speed.
     */
    private fun disableAudioOffload() {
        val audioOffloadPreferences = TrackSelectionParameters.AudioOffloadPreferences.Builder()
            .setAudioOffloadMode(TrackSelectionParameters.AudioOffloadPreferences.AUDIO_OFFLOAD_MODE_DISABLED)
            .build()
        // The current parameters are rebuilt so only the offload preference changes and the other
        // track selection settings are kept.
        setTrackSelectionParameters(
            getTrackSelectionParameters().buildUpon()
                .setAudioOffloadPreferences(audioOffloadPreferences)
                .build()
        )
        applySpeed(false)
    }

    /**
     * Enables audio offload unless it is already enabled.
     */
    fun enableAudioOffload() {
        // Skipped when getTrackSelectionParameters().audioOffloadPreferences.audioOffloadMode is already AUDIO_OFFLOAD_MODE_ENABLED,
        // the same value verifySpeed() logs as offload enabled.
        if (getTrackSelectionParameters().audioOffloadPreferences.audioOffloadMode != TrackSelectionParameters.AudioOffloadPreferences.AUDIO_OFFLOAD_MODE_ENABLED) {
            AppLog.log(0, "NautilusPlayer try enable audio offload.")
            val audioOffloadPreferences = TrackSelectionParameters.AudioOffloadPreferences.Builder()
                .setAudioOffloadMode(TrackSelectionParameters.AudioOffloadPreferences.AUDIO_OFFLOAD_MODE_ENABLED)
                .setIsGaplessSupportRequired(true)
                .build()
            // As in disableAudioOffload(), only the offload preference is replaced in the current
            // parameters.
            setTrackSelectionParameters(
                getTrackSelectionParameters().buildUpon()
                    .setAudioOffloadPreferences(audioOffloadPreferences)
                    .build()
            )
        }
    }

    fun markPreparing() {
        // Set synchronously, unlike the posted transitions, so the next ready report sees
        // STATE_PREPARING even while other runnables are still queued.
        state = PlayerState.STATE_PREPARING
    }

    /**
     * pause() is posted before the error block below, and both run on the main handler in post order,
     * so a started player is paused before state becomes STATE_ERROR.
     */
    fun handleError() {
        try {
            AppLog.log(0, "NautilusPlayer onError curState: ${state.name}")
            pause()
            NautilusApp.getInstance().mainHandler.post {
                state = PlayerState.STATE_ERROR
                // The error event and widget refresh follow the state change, so both see
                // STATE_ERROR.
                service.sendAudioProxyEvent("error")
                NautilusApp.getInstance().updateAppWidgets()
                val app = NautilusApp.getInstance()
                AppLog.log(0,
                    "NautilusPlayer onError. isPrepared: %s; isStreaming: %s; isBookNull: %s; isExpired: %s, isAudio: %s; isConnected: %s".format(
                            isPrepared, isStreaming, app.currentSession == null,
                            app.currentSession?.isExpired() == true,
                            app.currentSession?.isAudiobook() == true,
                            app.isNetworkConnected()
                        )
                )
            }
        } catch (ex: Throwable) {
        }
    }

    fun logMediaChange(source: String, reason: Int?) {
        try {
            // Reports only when more than one item is queued or getRepeatMode() is not REPEAT_MODE_OFF. A single
            // item with getRepeatMode() of REPEAT_MODE_OFF is not reported.
            if (getMediaItemCount() > 1 || getRepeatMode() != Player.REPEAT_MODE_OFF) {
                val extra = if (reason != null) ", reason: $reason" else ""
                val msg =
                    "source: $source, currentItemIndex: ${getCurrentMediaItemIndex()}, itemCount: ${getMediaItemCount()}, repeatMode: ${getRepeatMode()}$extra"
                // Logged with code 8888 and also reported as a non-thrown exception named after
                // the source, so these cases appear in exception reports.
                AppLog.log(8888, "NautilusMediaPlayer $msg")
                AppLog.reportException(msg, Exception(source))
            }
        } catch (e: Throwable) {
            AppLog.reportException("", e)
        }
    }

    /**
     * Returns the part of mediaName from "Part" up to ".mp3", so "book/Part03.mp3" gives "Part03".
     * A name without ".mp3", or with ".mp3" before "Part", makes substring throw, which is caught
     * and gives "". Matching is case-sensitive.
     */
    fun extractPartName() : String {
        try {
            mediaName?.let {
                if (it.contains("Part")) {
                    val partStart = it.indexOf("Part")
                    val extensionStart = it.indexOf(".mp3")
                    return it.substring(partStart, extensionStart)
                }
            }
        } catch (ex: Throwable) {
        }
        return ""
    }

    fun getMediaName() = mediaName

    fun getMediaNameOrEmpty() = mediaName ?: ""

    fun setMediaName(value: String?) {
        mediaName = value
    }

    /**
     * The value is not written to Preferences, so a later applyOptions() call reloads the stored
     * rate and replaces it.
     */
    fun setSpeed(value: Float) {
        this.speed = value
        applySpeed(true)
    }

    fun getSpeed(): Float {
        return speed
    }

    fun getJumpMillis() = jumpMillis

    fun getState(): PlayerState {
        return state
    }

    /**
     * baseUrl and the file name are joined with no separator added. The result is null when either
     * is missing.
     */
    fun buildMediaUrl(): String? {
        val file = getMediaName()
        val session = NautilusApp.getInstance().currentSession
        return if (file != null && session != null) session.baseUrl + file else null
    }

    /**
     * Only audiobook sessions rewind, by 2000 ms, and the result is floored at 0. So 60000 gives
     * 58000, 1500 gives 0, and without an audiobook session the position is unchanged.
     */
    fun adjustedInterruptPosition(): Long {
        var newPos = componentPosition
        val session = NautilusApp.getInstance().currentSession
        val rewindMs = if (session != null && session.isAudiobook()) 2_000 else 0
        if (rewindMs > 0) { // rewind to compensate for interruptions
            newPos -= rewindMs
        }
        if (newPos < 0) newPos = 0
        AppLog.log(0, "NautilusPlayer interruption adjustment $rewindMs, curPos: $componentPosition, newPos:$newPos")
        return newPos
    }

    /**
     * The target is a title-wide position, compared once a second, starting at once, with
     * toBookPosition() of the wrapped position. Any value of -1 or below only cancels the existing
     * sleep timer.
     */
    private fun scheduleSleepAtPosition(position: Long) {
        stopSleepTimer()

        if (position > -1L) {
            AppLog.log(0, "NautilusPlayer set sleep timer position: $position")
            sleepTimer = Timer()
            sleepTimer!!.schedule(object : TimerTask() {
                override fun run() {
                    NautilusApp.getInstance().mainHandler.post {
                        try {
                            val pos = componentPosition
                            // The comparison is strict, so playback pauses only once the position
                            // passes the target. With no session the !! throws, and the catch
                            // cancels the timer.
                            if (NautilusApp.getInstance().currentSession!!.toBookPosition(pos) > position) {
                                pause()
                                stopSleepTimer()
                            }
                        } catch (ex: Throwable) {
                            stopSleepTimer()
                        }
                    }
                }
            }, 0, 1000)
        }
    }

    fun getSeekPosition() = seekPosition

    fun isSeekPending() = seekPending

    /**
     * Marks a seek as pending without issuing one. The next ready report or seek discontinuity
     * clears it.
     */
    fun restoreSeek(position: Long) {
        this.seekPosition = position
        this.seekPending = true
    }

    /**
     * Runs once: after the delay, playback is paused on the main handler. Zero or negative values
     * only cancel the existing timer.
     */
    private fun scheduleSleepAfterDelay(milliseconds: Long) {
        stopSleepTimer()

        if (milliseconds > 0) {
            AppLog.log(0, "NautilusPlayer set sleep timer milliseconds: $milliseconds")
            sleepTimer = Timer()
            sleepTimer!!.schedule(object : TimerTask() {
                override fun run() {
                    NautilusApp.getInstance().mainHandler.post {
                        pause()
                        stopSleepTimer()
                    }
                }
            }, milliseconds)
        }
    }

    /**
     * Audiobooks tick every 5000 ms and other sessions every 100 ms, with the first tick right
     * away.
     */
    private fun startPositionTimer() {
        stopPlaybackTimer()
        val session = NautilusApp.getInstance().currentSession
        val timeout: Int =
                if (session?.isAudiobook() == true) 5000
                else 100
        AppLog.log(0, "NautilusPlayer start playback Timer")
        playbackTimer = Timer()
        playbackTimer!!.schedule(object : TimerTask() {
            override fun run() {
                onPlaybackTick()
            }
        }, 0, timeout.toLong())
    }

    private fun stopPlaybackTimer() {
        AppLog.log(0, "NautilusPlayer stop playback timer")
        val timer = playbackTimer
        if (timer != null) {
            // Cancelling stops future ticks, and purge drops the cancelled task from the timer's
            // queue.
            timer.cancel()
            timer.purge()
        }
    }

    private fun stopSleepTimer() {
        AppLog.log(0, "NautilusPlayer stop sleep timer")
        val timer = sleepTimer
        if (timer != null) {
            timer.cancel()
            timer.purge()
        }
    }

    /**
     * Options are read in order. A failing read, such as a non-numeric playbackRate, throws a
     * JSONException that is swallowed, which skips the remaining options and the speed reload
     * below.
     */
    fun applyOptions(options: JSONObject?) {
        try {
            if (options != null) {
                if (options.has("playbackRate")) {
                    val playbackRate = options.getDouble("playbackRate").toFloat()
                    // The rate is only stored here. It takes effect through the reload of speed
                    // below.
                    Preferences.setRate(NautilusApp.getInstance(), playbackRate)
                }
                if (options.has("jumpMilliseconds")) {
                    // has() has already confirmed the key, so optInt gives 0 only when the value
                    // cannot be read as an int.
                    jumpMillis = options.optInt("jumpMilliseconds")
                    Preferences.setSkipMillis(NautilusApp.getInstance(), jumpMillis)
                }
                if (options.has("sleepMilliseconds")) {
                    scheduleSleepAfterDelay(options.getLong("sleepMilliseconds"))
                }
                if (options.has("sleepAtPosition")) {
                    scheduleSleepAtPosition(options.getLong("sleepAtPosition"))
                }
            }
            // Reloaded even when options is null, which replaces any speed set through setSpeed()
            // with the stored rate.
            speed = Preferences.getRate(NautilusApp.getInstance())
            // The speed is applied and the position saved only while isPlaying() is true.
            if (isPlaying()) {
                applySpeed(true)
            }
        } catch (ex: Throwable) {
        }
    }
}
