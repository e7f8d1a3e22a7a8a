// Stand-in for the minified media3 ForwardingPlayer (T.t_2): every call goes to the wrapped player.
package T;

import androidx.media3.common.MediaItem;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.PlaybackParameters;
import androidx.media3.common.TrackSelectionParameters;

import java.util.List;

public class t_2 implements J_2 {
    private final J_2 player;

    public t_2(J_2 player) { this.player = player; }

    // getWrappedPlayer
    public J_2 b() { return player; }

    @Override public void x(d_2 listener) { player.x(listener); }
    @Override public long M0() { return player.M0(); }
    @Override public long s0() { return player.s0(); }
    @Override public b_2 E() { return player.E(); }
    @Override public void q0(List<MediaItem> mediaItems) { player.q0(mediaItems); }
    @Override public void D(int index, List<MediaItem> mediaItems) { player.D(index, mediaItems); }
    @Override public void C0(int index, MediaItem mediaItem) { player.C0(index, mediaItem); }
    @Override public void J0(MediaItem mediaItem) { player.J0(mediaItem); }
    @Override public void b0(List<MediaItem> mediaItems, boolean resetPosition) { player.b0(mediaItems, resetPosition); }
    @Override public void p(List<MediaItem> mediaItems, int startIndex, long startPositionMs) { player.p(mediaItems, startIndex, startPositionMs); }
    @Override public void g() { player.g(); }
    @Override public void c() { player.c(); }
    @Override public void i() { player.i(); }
    @Override public void f() { player.f(); }
    @Override public void n(long positionMs) { player.n(positionMs); }
    @Override public MediaItem P0() { return player.P0(); }
    @Override public boolean H() { return player.H(); }
    @Override public void s(boolean playWhenReady) { player.s(playWhenReady); }
    @Override public void I() { player.I(); }
    @Override public PlaybackParameters l() { return player.l(); }
    @Override public void j(PlaybackParameters playbackParameters) { player.j(playbackParameters); }
    @Override public TrackSelectionParameters B0() { return player.B0(); }
    @Override public void y(TrackSelectionParameters parameters) { player.y(parameters); }
    @Override public boolean R() { return player.R(); }
    @Override public int U0() { return player.U0(); }
    @Override public int k() { return player.k(); }
    @Override public int c0() { return player.c0(); }
}
