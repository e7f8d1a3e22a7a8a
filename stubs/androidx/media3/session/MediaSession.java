// Stand-in for media3's androidx.media3.session.MediaSession: it holds the player it publishes and its
// session extras, which controllers read (and resumption gets back through getSessionExtras()).
package androidx.media3.session;

import android.os.Bundle;

import androidx.media3.common.MediaItem;
import androidx.media3.common.Player;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class MediaSession {
    private final Player player;
    private Bundle sessionExtras = new Bundle();

    public MediaSession(Player player) { this.player = player; }

    public Player getPlayer() { return player; }

    public Bundle getSessionExtras() { return sessionExtras; }

    public void setSessionExtras(Bundle extras) { sessionExtras = new Bundle(extras); }

    /**
     * The items to play, the start index and start position.
     */
    public static final class MediaItemsWithStartPosition {
        public final List<MediaItem> mediaItems;
        public final int startIndex;
        public final long startPositionMs;

        public MediaItemsWithStartPosition(List<MediaItem> mediaItems, int startIndex, long startPositionMs) {
            this.mediaItems = Collections.unmodifiableList(new ArrayList<>(mediaItems));
            this.startIndex = startIndex;
            this.startPositionMs = startPositionMs;
        }
    }
}
