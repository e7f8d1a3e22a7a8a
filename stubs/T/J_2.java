// Stand-in for the minified media3 Player interface (T.J_2) with its Listener (d_2), Commands (b_2),
// Events (c_2) and PositionInfo (e_2): only the members the app calls.
package T;

import androidx.media3.common.MediaItem;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.PlaybackParameters;
import androidx.media3.common.TrackSelectionParameters;

import java.util.BitSet;
import java.util.List;

public interface J_2 {
    // addListener
    void x(d_2 listener);

    // getCurrentPosition
    long M0();

    // getDuration
    long s0();

    // getAvailableCommands
    b_2 E();

    // addMediaItems
    void q0(List<MediaItem> mediaItems);

    // addMediaItems(index, items)
    void D(int index, List<MediaItem> mediaItems);

    // replaceMediaItem
    void C0(int index, MediaItem mediaItem);

    // setMediaItem
    void J0(MediaItem mediaItem);

    // setMediaItems(items, resetPosition)
    void b0(List<MediaItem> mediaItems, boolean resetPosition);

    // setMediaItems(items, startIndex, startPositionMs)
    void p(List<MediaItem> mediaItems, int startIndex, long startPositionMs);

    // play
    void g();

    // stop
    void c();

    // pause
    void i();

    // prepare
    void f();

    // seekTo
    void n(long positionMs);

    // getCurrentMediaItem
    MediaItem P0();

    // getPlayWhenReady
    boolean H();

    // setPlayWhenReady
    void s(boolean playWhenReady);

    // clearMediaItems
    void I();

    // getPlaybackParameters
    PlaybackParameters l();

    // setPlaybackParameters
    void j(PlaybackParameters playbackParameters);

    // getTrackSelectionParameters
    TrackSelectionParameters B0();

    // setTrackSelectionParameters
    void y(TrackSelectionParameters parameters);

    // isPlaying
    boolean R();

    // getMediaItemCount
    int U0();

    // getRepeatMode
    int k();

    // getCurrentMediaItemIndex
    int c0();

    /**
     * Player.Listener: every method has an empty default body.
     */
    interface d_2 {
        // onPlaybackSuppressionReasonChanged: 0 none, 1 transient audio focus loss
        default void C(int reason) {}

        // onEvents
        default void j0(J_2 player, c_2 events) {}

        // onMediaItemTransition
        default void Q(MediaItem mediaItem, int reason) {}

        // onPositionDiscontinuity: reason 1 seek, 4 removal
        default void O(e_2 oldPosition, e_2 newPosition, int reason) {}

        // onPlaybackParametersChanged
        default void j(PlaybackParameters playbackParameters) {}

        // onPlaybackStateChanged: 1 idle, 2 buffering, 3 ready, 4 ended
        default void Y(int playbackState) {}

        // onPlayerError: the item's source could not be loaded
        default void onPlayerError(PlaybackException error) {}
    }

    /**
     * Player.Events: the player reports its changes through the listener calls themselves.
     */
    final class c_2 {
    }

    /**
     * Player.PositionInfo.
     */
    final class e_2 {
    }

    /**
     * Player.Commands: the command numbers a player offers.
     */
    final class b_2 {
        private final BitSet commands;

        public b_2(BitSet commands) { this.commands = (BitSet) commands.clone(); }

        // buildUpon
        public a_2 b() { return new a_2((BitSet) commands.clone()); }

        public static final class a_2 {
            private final BitSet commands;

            public a_2(BitSet commands) { this.commands = commands; }

            // add
            public a_2 a(int command) { commands.set(command); return this; }

            // remove
            public a_2 g(int command) { commands.clear(command); return this; }

            // build
            public b_2 f() { return new b_2(commands); }
        }
    }
}
