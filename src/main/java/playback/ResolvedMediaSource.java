package playback;

import android.os.Bundle;

import app.reading.BookSession;
import app.reading.SpineItem;

import com.brivavan.mobile.android.nautilus.NautilusApp;
import com.brivavan.mobile.android.nautilus.audio.NautilusMediaLibraryService;

import androidx.media3.common.C;
import androidx.media3.common.MediaItem;
import androidx.media3.exoplayer.source.MediaSource;
import androidx.media3.exoplayer.source.ProgressiveMediaSource;

import java.io.IOException;

/**
 * A progressive source that starts playback at a given position of its file (the window's default
 * position). Its duration is the spine item's duration for the file named in the item's extras,
 * since nothing is decoded.
 */
public class ResolvedMediaSource implements MediaSource {
    private final ProgressiveMediaSource source;
    private final long startMs;

    public ResolvedMediaSource(ProgressiveMediaSource source, long startMs) {
        this.source = source;
        this.startMs = startMs;
    }

    @Override
    public MediaItem getMediaItem() {
        return source.getMediaItem();
    }

    @Override
    public long getDefaultPositionMs() {
        return startMs;
    }

    @Override
    public long getDurationMs() {
        Bundle extras = source.getMediaItem().mediaMetadata.extras;
        String path = extras != null ? extras.getString(NautilusMediaLibraryService.pathKey) : null;
        BookSession session = NautilusApp.getInstance().currentSession;
        if (path != null && session != null) {
            for (SpineItem item : session.spine) {
                if (path.endsWith(item.href) && item.duration > 0) {
                    return item.duration;
                }
            }
        }
        return C.TIME_UNSET;
    }

    @Override
    public void prepareSource() throws IOException {
        source.prepareSource();
    }
}
