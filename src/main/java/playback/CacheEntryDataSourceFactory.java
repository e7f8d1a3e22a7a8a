/*
 * Adapts a downloaded cache entry to the media player's DataSource interface. The factory gives
 * each request a fresh source bound to the same entry. Each source opens the entry's stream, skips
 * to the requested position, then serves reads capped at the requested or remaining length. open
 * sets the stream and the remaining byte count, and read depends on them, so open must come before
 * read. close releases the stream and can be called again afterwards.
 */
package playback;

import android.net.Uri;

import androidx.media3.common.C;
import androidx.media3.datasource.DataSource;
import androidx.media3.datasource.DataSpec;

import app.offline.CacheEntry;

import java.io.IOException;
import java.io.InputStream;

/**
 * Makes data sources that read a downloaded cache entry through its decrypting stream, from a
 * position and for a length.
 */
public class CacheEntryDataSourceFactory implements DataSource.Factory {
    private final CacheEntry entry;

    public CacheEntryDataSourceFactory(CacheEntry entry) {
        this.entry = entry;
    }

    @Override
    public DataSource createDataSource() {
        // A new source per call, so separate opens never share a stream or a read position.
        return new CacheEntryDataSource(entry);
    }

    static class CacheEntryDataSource implements DataSource {
        private final CacheEntry entry;
        private Uri uri;
        private InputStream input;
        /**
         * Bytes that read may still return; C.LENGTH_UNSET (negative) means no bound, and read
         * then passes each request straight through.
         */
        private long bytesRemaining;

        CacheEntryDataSource(CacheEntry entry) {
            this.entry = entry;
        }

        @Override
        public long open(DataSpec spec) throws IOException {
            uri = spec.uri;
            input = entry.openStream();
            if (input == null) {
                throw new IOException("cache entry has no data: " + entry.url);
            }
            long skip = spec.position;
            // skip may return 0 before the end of the stream. A zero or negative result is settled
            // by reading one byte: end of stream means the position lies past the data, and
            // otherwise that byte counts as skipped. For example, at position 10, if skip gives 4
            // and then 0, one byte is read and the loop goes on for the remaining 5.
            while (skip > 0) {
                long skipped = input.skip(skip);
                if (skipped <= 0) {
                    if (input.read() < 0) {
                        throw new IOException("position beyond the end of " + entry.url);
                    }
                    skipped = 1;
                }
                skip -= skipped;
            }
            // If the entry's size is 1000 and the position is 400, this gives 600; an unknown size
            // gives LENGTH_UNSET. A requested length then caps it, so min(600, 200) = 200, or it
            // stands alone when the size is unknown.
            long available = (entry.bytes != null) ? entry.bytes - spec.position : C.LENGTH_UNSET;
            if (spec.length != C.LENGTH_UNSET) {
                available = available < 0 ? spec.length : Math.min(available, spec.length);
            }
            bytesRemaining = available;
            return available;
        }

        @Override
        public int read(byte[] buffer, int offset, int length) throws IOException {
            // Once the bound is used up, end of input is reported without touching the stream.
            if (bytesRemaining == 0) {
                return -1;
            }
            if (bytesRemaining > 0) {
                length = (int) Math.min(length, bytesRemaining);
            }
            int read = input.read(buffer, offset, length);
            if (read > 0 && bytesRemaining > 0) {
                bytesRemaining -= read;
            }
            return read;
        }

        @Override
        public Uri getUri() {
            return uri;
        }

        @Override
        public void close() throws IOException {
            if (input != null) {
                try {
                    input.close();
                } finally {
                    input = null;
                }
            }
        }
    }
}
