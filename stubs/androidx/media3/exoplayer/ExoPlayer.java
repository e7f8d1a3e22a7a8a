// Stand-in for media3's androidx.media3.exoplayer.ExoPlayer (the player behind the app's
// ForwardingPlayer). It is a device that decodes nothing: it keeps its items (built through the media
// source factory when they are set), the playback state, playWhenReady, the position (advancing
// with the clock times the speed while playing), the speed and the track selection parameters,
// holds audio focus while it should play, and tells its listeners of each change. Preparing opens
// the item's data on a loader thread; the item ends when the position reaches the source's
// duration.
package androidx.media3.exoplayer;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import androidx.media3.common.C;
import androidx.media3.common.MediaItem;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.PlaybackParameters;
import androidx.media3.common.Player;
import androidx.media3.common.TrackSelectionParameters;
import androidx.media3.exoplayer.source.MediaSource;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * In media3, ExoPlayer is an interface whose instances come from ExoPlayer.Builder; here it is a
 * concrete class built straight from a context and a media source factory.
 */
public class ExoPlayer implements Player {
    private static final int TRANSITION_REASON_PLAYLIST_CHANGED = 3;
    private static final int ERROR_CODE_IO_UNSPECIFIED = 2000;

    private final MediaSource.Factory mediaSourceFactory;
    private final AudioManager audioManager;
    private final Handler handler;
    private final ExecutorService loader = Executors.newSingleThreadExecutor();
    private final List<Listener> listeners = new CopyOnWriteArrayList<>();
    private final List<MediaSource> sources = new ArrayList<>();
    private int currentIndex = 0;
    private int playbackState = STATE_IDLE;
    private boolean playWhenReady = false;
    private int suppressionReason = 0;
    private PlaybackParameters playbackParameters = new PlaybackParameters(1.0f);
    private TrackSelectionParameters trackSelectionParameters = new TrackSelectionParameters(new TrackSelectionParameters.AudioOffloadPreferences.Builder().build());
    private long positionMs = 0;
    private long anchorRealtime = 0;
    private int loadGeneration = 0;
    private AudioFocusRequest focusRequest;
    private final Runnable endCheck = this::checkEnded;

    public ExoPlayer(Context context, MediaSource.Factory mediaSourceFactory) {
        this.mediaSourceFactory = mediaSourceFactory;
        this.audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        Looper looper = Looper.myLooper();
        this.handler = new Handler(looper != null ? looper : Looper.getMainLooper());
    }

    public void release() {
        stop();
        loader.shutdownNow();
        listeners.clear();
    }

    @Override public void addListener(Listener listener) { listeners.add(listener); }

    @Override
    public long getCurrentPosition() {
        long position = positionMs;
        if (isPlaying()) {
            position += (long) ((SystemClock.elapsedRealtime() - anchorRealtime) * playbackParameters.speed);
        }
        long duration = getDuration();
        return duration != C.TIME_UNSET && position > duration ? duration : position;
    }

    @Override
    public long getDuration() {
        MediaSource source = currentSource();
        return source != null ? source.getDurationMs() : C.TIME_UNSET;
    }

    @Override
    public Commands getAvailableCommands() {
        BitSet all = new BitSet();
        // The same command set is returned whatever the items or state, and no change of it is
        // ever reported to listeners; media3 derives the available commands from the playlist and
        // the playback state.
        all.set(1, 36);
        return new Commands(all);
    }

    @Override
    public void addMediaItems(List<MediaItem> mediaItems) { addMediaItems(sources.size(), mediaItems); }

    @Override
    public void addMediaItems(int index, List<MediaItem> mediaItems) {
        List<MediaSource> built = build(mediaItems);
        boolean wasEmpty = sources.isEmpty();
        sources.addAll(Math.min(index, sources.size()), built);
        if (!wasEmpty && index <= currentIndex) {
            currentIndex += built.size();
        }
        if (wasEmpty && !sources.isEmpty()) {
            currentIndex = 0;
            positionMs = sources.get(0).getDefaultPositionMs();
            notifyTransition();
        }
        notifyEvents();
    }

    @Override
    public void replaceMediaItem(int index, MediaItem mediaItem) {
        MediaSource source = mediaSourceFactory.createMediaSource(mediaItem);
        sources.set(index, source);
        if (index == currentIndex) {
            positionMs = source.getDefaultPositionMs();
            anchorRealtime = SystemClock.elapsedRealtime();
            notifyTransition();
            if (playbackState != STATE_IDLE) {
                load();
            }
        }
        notifyEvents();
    }

    @Override
    public void setMediaItem(MediaItem mediaItem) {
        List<MediaItem> items = new ArrayList<>();
        items.add(mediaItem);
        setMediaItems(items, 0, C.TIME_UNSET);
    }

    @Override
    public void setMediaItems(List<MediaItem> mediaItems, boolean resetPosition) {
        setMediaItems(mediaItems, resetPosition ? 0 : currentIndex, resetPosition ? C.TIME_UNSET : getCurrentPosition());
    }

    /**
     * Replaces the items. The sources are built at once, so a factory failure reaches the caller
     * and leaves the items as they were. The player goes back to idle until it is prepared.
     */
    @Override
    public void setMediaItems(List<MediaItem> mediaItems, int startIndex, long startPositionMs) {
        List<MediaSource> built = build(mediaItems);
        loadGeneration++;
        handler.removeCallbacks(endCheck);
        sources.clear();
        sources.addAll(built);
        currentIndex = sources.isEmpty() ? 0 : Math.max(0, Math.min(startIndex, sources.size() - 1));
        MediaSource source = currentSource();
        positionMs = startPositionMs != C.TIME_UNSET ? startPositionMs : (source != null ? source.getDefaultPositionMs() : 0);
        anchorRealtime = SystemClock.elapsedRealtime();
        notifyTransition();
        // Media3, unlike this stub, keeps a prepared player prepared across a new playlist, moving
        // to buffering (or to ended for an empty one), so callers of this stub must call prepare
        // again.
        setState(STATE_IDLE);
        notifyEvents();
    }

    @Override public void play() { setPlayWhenReady(true); }

    @Override public void pause() { setPlayWhenReady(false); }

    @Override
    public void stop() {
        anchor();
        loadGeneration++;
        handler.removeCallbacks(endCheck);
        abandonAudioFocus();
        setState(STATE_IDLE);
        notifyEvents();
    }

    @Override
    public void prepare() {
        if (playbackState != STATE_IDLE) {
            return;
        }
        if (sources.isEmpty()) {
            setState(STATE_ENDED);
            notifyEvents();
            return;
        }
        load();
        notifyEvents();
    }

    @Override
    public void seekTo(long position) {
        if (currentSource() == null) {
            return;
        }
        long duration = getDuration();
        if (position < 0) {
            position = 0;
        }
        if (duration != C.TIME_UNSET && position > duration) {
            position = duration;
        }
        positionMs = position;
        anchorRealtime = SystemClock.elapsedRealtime();
        for (Listener listener : listeners) {
            // Both PositionInfo arguments are empty, so listeners learn nothing of the old or new
            // position from them; media3 fills them in.
            listener.onPositionDiscontinuity(new PositionInfo(), new PositionInfo(), DISCONTINUITY_REASON_SEEK);
        }
        if (playbackState == STATE_ENDED && (duration == C.TIME_UNSET || position < duration)) {
            setState(STATE_READY);
        }
        scheduleEndCheck();
        notifyEvents();
    }

    @Override
    public MediaItem getCurrentMediaItem() {
        MediaSource source = currentSource();
        return source != null ? source.getMediaItem() : null;
    }

    @Override public boolean getPlayWhenReady() { return playWhenReady; }

    @Override
    public void setPlayWhenReady(boolean playWhenReady) {
        if (this.playWhenReady == playWhenReady) {
            return;
        }
        anchor();
        this.playWhenReady = playWhenReady;
        if (playWhenReady) {
            requestAudioFocus();
        } else {
            abandonAudioFocus();
        }
        scheduleEndCheck();
        notifyEvents();
    }

    @Override
    public void clearMediaItems() {
        if (sources.isEmpty()) {
            return;
        }
        loadGeneration++;
        handler.removeCallbacks(endCheck);
        sources.clear();
        currentIndex = 0;
        positionMs = 0;
        for (Listener listener : listeners) {
            listener.onPositionDiscontinuity(new PositionInfo(), new PositionInfo(), DISCONTINUITY_REASON_REMOVE);
        }
        notifyTransition();
        if (playbackState != STATE_IDLE) {
            setState(STATE_ENDED);
        }
        notifyEvents();
    }

    @Override public PlaybackParameters getPlaybackParameters() { return playbackParameters; }

    @Override
    public void setPlaybackParameters(PlaybackParameters playbackParameters) {
        anchor();
        this.playbackParameters = playbackParameters;
        scheduleEndCheck();
        for (Listener listener : listeners) {
            listener.onPlaybackParametersChanged(playbackParameters);
        }
        notifyEvents();
    }

    @Override public TrackSelectionParameters getTrackSelectionParameters() { return trackSelectionParameters; }

    @Override
    public void setTrackSelectionParameters(TrackSelectionParameters parameters) {
        trackSelectionParameters = parameters;
        notifyEvents();
    }

    @Override
    public boolean isPlaying() { return playWhenReady && playbackState == STATE_READY && suppressionReason == 0; }

    @Override public int getMediaItemCount() { return sources.size(); }

    // repeat mode off
    @Override public int getRepeatMode() { return 0; }

    @Override public int getCurrentMediaItemIndex() { return currentIndex; }

    private List<MediaSource> build(List<MediaItem> mediaItems) {
        List<MediaSource> built = new ArrayList<>();
        for (MediaItem item : mediaItems) {
            built.add(mediaSourceFactory.createMediaSource(item));
        }
        return built;
    }

    private MediaSource currentSource() {
        return currentIndex < sources.size() ? sources.get(currentIndex) : null;
    }

    // Opens the current source's data on the loader thread; the result comes back on the
    // player's thread unless the items changed or the player stopped meanwhile.
    private void load() {
        final int generation = ++loadGeneration;
        final MediaSource source = currentSource();
        setState(STATE_BUFFERING);
        loader.execute(() -> {
            Throwable failure = null;
            try {
                source.prepareSource();
            } catch (Throwable ex) {
                failure = ex;
            }
            final Throwable error = failure;
            handler.post(() -> {
                if (generation != loadGeneration) {
                    return;
                }
                if (error == null) {
                    anchorRealtime = SystemClock.elapsedRealtime();
                    setState(STATE_READY);
                    scheduleEndCheck();
                } else {
                    setState(STATE_IDLE);
                    // Every load failure gets the one unspecified I/O code; media3 chooses a code
                    // by the kind of failure, such as a missing file or a bad HTTP status.
                    PlaybackException playbackError = new PlaybackException(error.getMessage(), error, ERROR_CODE_IO_UNSPECIFIED);
                    for (Listener listener : listeners) {
                        listener.onPlayerError(playbackError);
                    }
                }
                notifyEvents();
            });
        });
    }

    private void anchor() {
        positionMs = getCurrentPosition();
        anchorRealtime = SystemClock.elapsedRealtime();
    }

    private void scheduleEndCheck() {
        handler.removeCallbacks(endCheck);
        long duration = getDuration();
        if (isPlaying() && duration != C.TIME_UNSET) {
            long remaining = (long) Math.ceil((duration - getCurrentPosition()) / (double) playbackParameters.speed);
            handler.postDelayed(endCheck, Math.max(0, remaining));
        }
    }

    private void checkEnded() {
        long duration = getDuration();
        if (!isPlaying() || duration == C.TIME_UNSET) {
            return;
        }
        if (getCurrentPosition() >= duration) {
            positionMs = duration;
            anchorRealtime = SystemClock.elapsedRealtime();
            setState(STATE_ENDED);
            notifyEvents();
        } else {
            scheduleEndCheck();
        }
    }

    private void setState(int state) {
        if (playbackState == state) {
            return;
        }
        anchor();
        playbackState = state;
        for (Listener listener : listeners) {
            listener.onPlaybackStateChanged(state);
        }
    }

    private void notifyTransition() {
        MediaItem item = getCurrentMediaItem();
        for (Listener listener : listeners) {
            listener.onMediaItemTransition(item, TRANSITION_REASON_PLAYLIST_CHANGED);
        }
    }

    private void notifyEvents() {
        Events events = new Events();
        for (Listener listener : listeners) {
            listener.onEvents(this, events);
        }
    }

    private void setSuppression(int reason) {
        if (suppressionReason == reason) {
            return;
        }
        anchor();
        suppressionReason = reason;
        scheduleEndCheck();
        for (Listener listener : listeners) {
            listener.onPlaybackSuppressionReasonChanged(reason);
        }
        notifyEvents();
    }

    private void onAudioFocusChange(int change) {
        switch (change) {
            case AudioManager.AUDIOFOCUS_GAIN:
                setSuppression(0);
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                setSuppression(1);
                break;
            case AudioManager.AUDIOFOCUS_LOSS:
                setSuppression(0);
                setPlayWhenReady(false);
                break;
        }
    }

    /**
     * Focus is taken as soon as playWhenReady turns true; media3's ExoPlayer manages audio focus
     * only when asked to through setAudioAttributes with handleAudioFocus set, which is off by
     * default.
     */
    private void requestAudioFocus() {
        if (audioManager == null || focusRequest != null) {
            return;
        }
        focusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                .setAudioAttributes(new AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_MEDIA)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                        .build())
                .setOnAudioFocusChangeListener(change -> handler.post(() -> onAudioFocusChange(change)))
                .build();
        audioManager.requestAudioFocus(focusRequest);
    }

    private void abandonAudioFocus() {
        if (audioManager != null && focusRequest != null) {
            audioManager.abandonAudioFocusRequest(focusRequest);
        }
        focusRequest = null;
        suppressionReason = 0;
    }
}
