// Stand-in for media3's androidx.media3.exoplayer.source.ProgressiveMediaSource with its Factory: a
// source read from one uri through a data source. Preparing opens the data at its start and closes it;
// nothing is decoded, so the duration stays unknown.
package androidx.media3.exoplayer.source;

import androidx.media3.common.C;
import androidx.media3.common.MediaItem;
import androidx.media3.datasource.DataSource;
import androidx.media3.datasource.DataSpec;

import java.io.IOException;

public final class ProgressiveMediaSource implements MediaSource {
    private final MediaItem mediaItem;
    private final DataSource.Factory dataSourceFactory;

    ProgressiveMediaSource(MediaItem mediaItem, DataSource.Factory dataSourceFactory) {
        this.mediaItem = mediaItem;
        this.dataSourceFactory = dataSourceFactory;
    }

    @Override public MediaItem getMediaItem() { return mediaItem; }

    @Override public long getDefaultPositionMs() { return 0; }

    @Override public long getDurationMs() { return C.TIME_UNSET; }

    @Override
    public void prepareSource() throws IOException {
        if (mediaItem.localConfiguration == null) {
            throw new IOException("no uri");
        }
        DataSource dataSource = dataSourceFactory.createDataSource();
        try {
            dataSource.open(new DataSpec(mediaItem.localConfiguration.uri, 0, C.LENGTH_UNSET));
        } finally {
            dataSource.close();
        }
    }

    public static final class Factory {
        private final DataSource.Factory dataSourceFactory;

        public Factory(DataSource.Factory dataSourceFactory) { this.dataSourceFactory = dataSourceFactory; }

        public ProgressiveMediaSource createMediaSource(MediaItem mediaItem) { return new ProgressiveMediaSource(mediaItem, dataSourceFactory); }
    }
}
