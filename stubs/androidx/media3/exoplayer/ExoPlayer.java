// Stand-in for media3's ExoPlayer (the player behind the app's ForwardingPlayer; the code never
// names it). It is a device that decodes nothing: it keeps its items (built through the media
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

import T.J_2;

import androidx.media3.common.C;
import androidx.media3.common.MediaItem;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.PlaybackParameters;
import androidx.media3.common.TrackSelectionParameters;
import androidx.media3.exoplayer.source.MediaSource;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ExoPlayer implements J_2 {
    public static final int STATE_IDLE = 1, STATE_BUFFERING = 2, STATE_READY = 3, STATE_ENDED = 4;
    private static final int DISCONTINUITY_REASON_SEEK = 1, DISCONTINUITY_REASON_REMOVE = 4;
    private static final int TRANSITION_REASON_PLAYLIST_CHANGED = 3;
    private static final int ERROR_CODE_IO_UNSPECIFIED = 2000;

    private final MediaSource.Factory mediaSourceFactory;
    private final AudioManager audioManager;
    private final Handler handler;
    private final ExecutorService loader = Executors.newSingleThreadExecutor();
    private final List<d_2> listeners = new CopyOnWriteArrayList<>();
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
        c();
        loader.shutdownNow();
        listeners.clear();
    }

    @Override public void x(d_2 listener) { listeners.add(listener); }

    @Override
    public long M0() {
        long position = positionMs;
        if (R()) {
            position += (long) ((SystemClock.elapsedRealtime() - anchorRealtime) * playbackParameters.speed);
        }
        long duration = s0();
        return duration != C.TIME_UNSET && position > duration ? duration : position;
    }

    @Override
    public long s0() {
        MediaSource source = currentSource();
        return source != null ? source.getDurationMs() : C.TIME_UNSET;
    }

    @Override
    public b_2 E() {
        BitSet all = new BitSet();
        all.set(1, 36);
        return new b_2(all);
    }

    @Override
    public void q0(List<MediaItem> mediaItems) { D(sources.size(), mediaItems); }

    @Override
    public void D(int index, List<MediaItem> mediaItems) {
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
    public void C0(int index, MediaItem mediaItem) {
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
    public void J0(MediaItem mediaItem) {
        List<MediaItem> items = new ArrayList<>();
        items.add(mediaItem);
        p(items, 0, C.TIME_UNSET);
    }

    @Override
    public void b0(List<MediaItem> mediaItems, boolean resetPosition) {
        p(mediaItems, resetPosition ? 0 : currentIndex, resetPosition ? C.TIME_UNSET : M0());
    }

    /**
     * Replaces the items. The sources are built at once, so a factory failure reaches the caller
     * and leaves the items as they were. The player goes back to idle until it is prepared.
     */
    @Override
    public void p(List<MediaItem> mediaItems, int startIndex, long startPositionMs) {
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
        setState(STATE_IDLE);
        notifyEvents();
    }

    @Override public void g() { s(true); }

    @Override public void i() { s(false); }

    @Override
    public void c() {
        anchor();
        loadGeneration++;
        handler.removeCallbacks(endCheck);
        abandonAudioFocus();
        setState(STATE_IDLE);
        notifyEvents();
    }

    @Override
    public void f() {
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
    public void n(long position) {
        if (currentSource() == null) {
            return;
        }
        long duration = s0();
        if (position < 0) {
            position = 0;
        }
        if (duration != C.TIME_UNSET && position > duration) {
            position = duration;
        }
        positionMs = position;
        anchorRealtime = SystemClock.elapsedRealtime();
        for (d_2 listener : listeners) {
            listener.O(new e_2(), new e_2(), DISCONTINUITY_REASON_SEEK);
        }
        if (playbackState == STATE_ENDED && (duration == C.TIME_UNSET || position < duration)) {
            setState(STATE_READY);
        }
        scheduleEndCheck();
        notifyEvents();
    }

    @Override
    public MediaItem P0() {
        MediaSource source = currentSource();
        return source != null ? source.getMediaItem() : null;
    }

    @Override public boolean H() { return playWhenReady; }

    @Override
    public void s(boolean playWhenReady) {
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
    public void I() {
        if (sources.isEmpty()) {
            return;
        }
        loadGeneration++;
        handler.removeCallbacks(endCheck);
        sources.clear();
        currentIndex = 0;
        positionMs = 0;
        for (d_2 listener : listeners) {
            listener.O(new e_2(), new e_2(), DISCONTINUITY_REASON_REMOVE);
        }
        notifyTransition();
        if (playbackState != STATE_IDLE) {
            setState(STATE_ENDED);
        }
        notifyEvents();
    }

    @Override public PlaybackParameters l() { return playbackParameters; }

    @Override
    public void j(PlaybackParameters playbackParameters) {
        anchor();
        this.playbackParameters = playbackParameters;
        scheduleEndCheck();
        for (d_2 listener : listeners) {
            listener.j(playbackParameters);
        }
        notifyEvents();
    }

    @Override public TrackSelectionParameters B0() { return trackSelectionParameters; }

    @Override
    public void y(TrackSelectionParameters parameters) {
        trackSelectionParameters = parameters;
        notifyEvents();
    }

    @Override
    public boolean R() { return playWhenReady && playbackState == STATE_READY && suppressionReason == 0; }

    @Override public int U0() { return sources.size(); }

    // repeat mode off
    @Override public int k() { return 0; }

    @Override public int c0() { return currentIndex; }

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
                    PlaybackException playbackError = new PlaybackException(error.getMessage(), error, ERROR_CODE_IO_UNSPECIFIED);
                    for (d_2 listener : listeners) {
                        listener.onPlayerError(playbackError);
                    }
                }
                notifyEvents();
            });
        });
    }

    private void anchor() {
        positionMs = M0();
        anchorRealtime = SystemClock.elapsedRealtime();
    }

    private void scheduleEndCheck() {
        handler.removeCallbacks(endCheck);
        long duration = s0();
        if (R() && duration != C.TIME_UNSET) {
            long remaining = (long) Math.ceil((duration - M0()) / (double) playbackParameters.speed);
            handler.postDelayed(endCheck, Math.max(0, remaining));
        }
    }

    private void checkEnded() {
        long duration = s0();
        if (!R() || duration == C.TIME_UNSET) {
            return;
        }
        if (M0() >= duration) {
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
        for (d_2 listener : listeners) {
            listener.Y(state);
        }
    }

    private void notifyTransition() {
        MediaItem item = P0();
        for (d_2 listener : listeners) {
            listener.Q(item, TRANSITION_REASON_PLAYLIST_CHANGED);
        }
    }

    private void notifyEvents() {
        c_2 events = new c_2();
        for (d_2 listener : listeners) {
            listener.j0(this, events);
        }
    }

    private void setSuppression(int reason) {
        if (suppressionReason == reason) {
            return;
        }
        anchor();
        suppressionReason = reason;
        scheduleEndCheck();
        for (d_2 listener : listeners) {
            listener.C(reason);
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
                s(false);
                break;
        }
    }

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
