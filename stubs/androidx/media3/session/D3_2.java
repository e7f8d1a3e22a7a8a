// Stand-in for the minified media3 MediaSession (androidx.media3.session.D3_2): it holds the player
// it publishes and its session extras, which controllers read (and resumption gets back through n()).
package androidx.media3.session;

import android.os.Bundle;

import androidx.media3.common.MediaItem;

import T.J_2;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class D3_2 {
    private final J_2 player;
    private Bundle sessionExtras = new Bundle();

    public D3_2(J_2 player) { this.player = player; }

    public J_2 getPlayer() { return player; }

    // getSessionExtras
    public Bundle n() { return sessionExtras; }

    public void setSessionExtras(Bundle extras) { sessionExtras = new Bundle(extras); }

    /**
     * MediaItemsWithStartPosition: the items to play, the start index and start position.
     */
    public static final class i_2 {
        public final List<MediaItem> mediaItems;
        public final int startIndex;
        public final long startPositionMs;

        public i_2(List<MediaItem> mediaItems, int startIndex, long startPositionMs) {
            this.mediaItems = Collections.unmodifiableList(new ArrayList<>(mediaItems));
            this.startIndex = startIndex;
            this.startPositionMs = startPositionMs;
        }
    }
}
