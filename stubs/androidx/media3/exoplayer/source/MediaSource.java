// Stand-in for media3's androidx.media3.exoplayer.source.MediaSource and its Factory. A source carries
// the item it plays, its window's default start position and duration, and opens its data to prepare.
package androidx.media3.exoplayer.source;

import androidx.media3.common.MediaItem;
import androidx.media3.exoplayer.drm.DrmSessionManagerProvider;
import androidx.media3.exoplayer.upstream.LoadErrorHandlingPolicy;

import java.io.IOException;

public interface MediaSource {
    MediaItem getMediaItem();

    // the window's default position, where playback starts
    long getDefaultPositionMs();

    // the window's duration, or C.TIME_UNSET
    long getDurationMs();

    // loads the source; throws when its data cannot be read
    void prepareSource() throws IOException;

    interface Factory {
        MediaSource createMediaSource(MediaItem mediaItem);

        Factory setDrmSessionManagerProvider(DrmSessionManagerProvider drmSessionManagerProvider);

        Factory setLoadErrorHandlingPolicy(LoadErrorHandlingPolicy loadErrorHandlingPolicy);
    }
}
