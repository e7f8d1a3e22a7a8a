// Stand-in for the minified media3 ProgressiveMediaSource (h0.U_2) with its Factory (b_2): a source
// read from one uri through a data source. Preparing opens the data at its start and closes it;
// nothing is decoded, so the duration stays unknown.
package h0;

import T.y_2;

import androidx.media3.datasource.DataSource;
import androidx.media3.datasource.DataSpec;

import java.io.IOException;

public final class U_2 implements C_2 {
    private final y_2 mediaItem;
    private final DataSource.Factory dataSourceFactory;

    U_2(y_2 mediaItem, DataSource.Factory dataSourceFactory) {
        this.mediaItem = mediaItem;
        this.dataSourceFactory = dataSourceFactory;
    }

    @Override public y_2 getMediaItem() { return mediaItem; }

    @Override public long getDefaultPositionMs() { return 0; }

    @Override public long getDurationMs() { return TIME_UNSET; }

    @Override
    public void prepareSource() throws IOException {
        if (mediaItem.b == null) {
            throw new IOException("no uri");
        }
        DataSource dataSource = dataSourceFactory.createDataSource();
        try {
            dataSource.open(new DataSpec(mediaItem.b.a, 0, DataSpec.LENGTH_UNSET));
        } finally {
            dataSource.close();
        }
    }

    public static final class b_2 {
        private final DataSource.Factory dataSourceFactory;

        public b_2(DataSource.Factory dataSourceFactory) { this.dataSourceFactory = dataSourceFactory; }

        // createMediaSource
        public U_2 c(y_2 mediaItem) { return new U_2(mediaItem, dataSourceFactory); }
    }
}
