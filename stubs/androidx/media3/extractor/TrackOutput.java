// Stand-in for media3's androidx.media3.extractor.TrackOutput: receives a track's format, sample data
// and sample metadata.
package androidx.media3.extractor;

import androidx.media3.common.DataReader;
import androidx.media3.common.Format;
import androidx.media3.common.util.ParsableByteArray;

import java.io.IOException;

public interface TrackOutput {
    /** The track's format. */
    void format(Format format);

    /** Takes length bytes of sample data from data. */
    void sampleData(ParsableByteArray data, int length, int sampleDataPart);

    /** Takes up to length bytes of sample data from the reader; returns the count, or -1 at the end when allowed. */
    int sampleData(DataReader input, int length, boolean allowEndOfInput, int sampleDataPart)
            throws IOException;

    default void sampleData(ParsableByteArray data, int length) {
        sampleData(data, length, 0);
    }

    /** Ends a sample: its time, flags, size, and the count of bytes written after it. */
    void sampleMetadata(long timeUs, int flags, int size, int offset, CryptoData cryptoData);

    /** Encryption data of a sample. */
    final class CryptoData {
    }
}
