// Stand-in for media3's androidx.media3.common.Player interface with its Listener, Commands, Events
// and PositionInfo: only the members the app calls.
package androidx.media3.common;

import java.util.BitSet;
import java.util.List;

public interface Player {
    void addListener(Listener listener);

    long getCurrentPosition();

    long getDuration();

    Commands getAvailableCommands();

    void addMediaItems(List<MediaItem> mediaItems);

    void addMediaItems(int index, List<MediaItem> mediaItems);

    void replaceMediaItem(int index, MediaItem mediaItem);

    void setMediaItem(MediaItem mediaItem);

    void setMediaItems(List<MediaItem> mediaItems, boolean resetPosition);

    void setMediaItems(List<MediaItem> mediaItems, int startIndex, long startPositionMs);

    void play();

    void stop();

    void pause();

    void prepare();

    void seekTo(long positionMs);

    MediaItem getCurrentMediaItem();

    boolean getPlayWhenReady();

    void setPlayWhenReady(boolean playWhenReady);

    void clearMediaItems();

    PlaybackParameters getPlaybackParameters();

    void setPlaybackParameters(PlaybackParameters playbackParameters);

    TrackSelectionParameters getTrackSelectionParameters();

    void setTrackSelectionParameters(TrackSelectionParameters parameters);

    boolean isPlaying();

    int getMediaItemCount();

    int getRepeatMode();

    int getCurrentMediaItemIndex();

    /**
     * Every method has an empty default body.
     */
    interface Listener {
        // 0 none, 1 transient audio focus loss
        default void onPlaybackSuppressionReasonChanged(int reason) {}

        default void onEvents(Player player, Events events) {}

        default void onMediaItemTransition(MediaItem mediaItem, int reason) {}

        // reason 1 seek, 4 removal
        default void onPositionDiscontinuity(PositionInfo oldPosition, PositionInfo newPosition, int reason) {}

        default void onPlaybackParametersChanged(PlaybackParameters playbackParameters) {}

        // 1 idle, 2 buffering, 3 ready, 4 ended
        default void onPlaybackStateChanged(int playbackState) {}

        // the item's source could not be loaded
        default void onPlayerError(PlaybackException error) {}
    }

    /**
     * The player reports its changes through the listener calls themselves.
     */
    final class Events {
    }

    final class PositionInfo {
    }

    /**
     * The command numbers a player offers.
     */
    final class Commands {
        private final BitSet commands;

        public Commands(BitSet commands) { this.commands = (BitSet) commands.clone(); }

        public Builder buildUpon() { return new Builder((BitSet) commands.clone()); }

        public static final class Builder {
            private final BitSet commands;

            public Builder(BitSet commands) { this.commands = commands; }

            public Builder add(int command) { commands.set(command); return this; }

            public Builder remove(int command) { commands.clear(command); return this; }

            public Commands build() { return new Commands(commands); }
        }
    }
}
