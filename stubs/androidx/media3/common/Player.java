// Stand-in for media3's androidx.media3.common.Player interface with its Listener, Commands, Events
// and PositionInfo: only the members the app calls.
package androidx.media3.common;

import java.util.BitSet;
import java.util.List;

public interface Player {
    int STATE_IDLE = 1;
    int STATE_BUFFERING = 2;
    int STATE_READY = 3;
    int STATE_ENDED = 4;

    int REPEAT_MODE_OFF = 0;

    int DISCONTINUITY_REASON_SEEK = 1;
    int DISCONTINUITY_REASON_REMOVE = 4;

    int PLAYBACK_SUPPRESSION_REASON_NONE = 0;
    int PLAYBACK_SUPPRESSION_REASON_TRANSIENT_AUDIO_FOCUS_LOSS = 1;

    int COMMAND_PLAY_PAUSE = 1;
    int COMMAND_SEEK_IN_CURRENT_MEDIA_ITEM = 5;
    int COMMAND_SEEK_TO_PREVIOUS_MEDIA_ITEM = 6;
    int COMMAND_SEEK_TO_PREVIOUS = 7;
    int COMMAND_SEEK_TO_NEXT_MEDIA_ITEM = 8;
    int COMMAND_SEEK_TO_NEXT = 9;
    int COMMAND_SEEK_BACK = 11;
    int COMMAND_SEEK_FORWARD = 12;
    int COMMAND_SET_SHUFFLE_MODE = 14;
    int COMMAND_SET_REPEAT_MODE = 15;
    int COMMAND_GET_CURRENT_MEDIA_ITEM = 16;
    int COMMAND_GET_TIMELINE = 17;
    int COMMAND_CHANGE_MEDIA_ITEMS = 20;
    int COMMAND_SET_MEDIA_ITEM = 31;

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

    /**
     * This class is empty, whereas media3's PositionInfo carries the position and media item
     * index. Listeners here get no position data from it.
     */
    final class PositionInfo {
    }

    /**
     * The command numbers a player offers.
     */
    final class Commands {
        private final BitSet commands;

        /**
         * Media3 builds Commands only through its Builder and offers contains to query them. Here
         * the constructor is public and copies the given set, and there is no query method.
         */
        public Commands(BitSet commands) { this.commands = (BitSet) commands.clone(); }

        public Builder buildUpon() { return new Builder((BitSet) commands.clone()); }

        public static final class Builder {
            private final BitSet commands;

            /**
             * This Builder keeps the BitSet it is given without copying it, so add and remove
             * change the caller's set; only buildUpon passes it a clone.
             */
            public Builder(BitSet commands) { this.commands = commands; }

            public Builder add(int command) { commands.set(command); return this; }

            public Builder remove(int command) { commands.clear(command); return this; }

            public Commands build() { return new Commands(commands); }
        }
    }
}
