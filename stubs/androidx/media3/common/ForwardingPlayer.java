// Stand-in for media3's androidx.media3.common.ForwardingPlayer: every call goes to the wrapped player.
package androidx.media3.common;

import java.util.List;

public class ForwardingPlayer implements Player {
    private final Player player;

    public ForwardingPlayer(Player player) { this.player = player; }

    public Player getWrappedPlayer() { return player; }

    /**
     * Media3's ForwardingPlayer wraps the listener so that callbacks such as onEvents name the
     * forwarding player. This stub passes the listener straight through, so callbacks receive the
     * wrapped player instead.
     */
    @Override public void addListener(Listener listener) { player.addListener(listener); }
    @Override public long getCurrentPosition() { return player.getCurrentPosition(); }
    @Override public long getDuration() { return player.getDuration(); }
    @Override public Commands getAvailableCommands() { return player.getAvailableCommands(); }
    @Override public void addMediaItems(List<MediaItem> mediaItems) { player.addMediaItems(mediaItems); }
    @Override public void addMediaItems(int index, List<MediaItem> mediaItems) { player.addMediaItems(index, mediaItems); }
    @Override public void replaceMediaItem(int index, MediaItem mediaItem) { player.replaceMediaItem(index, mediaItem); }
    @Override public void setMediaItem(MediaItem mediaItem) { player.setMediaItem(mediaItem); }
    @Override public void setMediaItems(List<MediaItem> mediaItems, boolean resetPosition) { player.setMediaItems(mediaItems, resetPosition); }
    @Override public void setMediaItems(List<MediaItem> mediaItems, int startIndex, long startPositionMs) { player.setMediaItems(mediaItems, startIndex, startPositionMs); }
    @Override public void play() { player.play(); }
    @Override public void stop() { player.stop(); }
    @Override public void pause() { player.pause(); }
    @Override public void prepare() { player.prepare(); }
    @Override public void seekTo(long positionMs) { player.seekTo(positionMs); }
    @Override public MediaItem getCurrentMediaItem() { return player.getCurrentMediaItem(); }
    @Override public boolean getPlayWhenReady() { return player.getPlayWhenReady(); }
    @Override public void setPlayWhenReady(boolean playWhenReady) { player.setPlayWhenReady(playWhenReady); }
    @Override public void clearMediaItems() { player.clearMediaItems(); }
    @Override public PlaybackParameters getPlaybackParameters() { return player.getPlaybackParameters(); }
    @Override public void setPlaybackParameters(PlaybackParameters playbackParameters) { player.setPlaybackParameters(playbackParameters); }
    @Override public TrackSelectionParameters getTrackSelectionParameters() { return player.getTrackSelectionParameters(); }
    @Override public void setTrackSelectionParameters(TrackSelectionParameters parameters) { player.setTrackSelectionParameters(parameters); }
    @Override public boolean isPlaying() { return player.isPlaying(); }
    @Override public int getMediaItemCount() { return player.getMediaItemCount(); }
    @Override public int getRepeatMode() { return player.getRepeatMode(); }
    @Override public int getCurrentMediaItemIndex() { return player.getCurrentMediaItemIndex(); }
}
