// Stand-in for media3's androidx.media3.common.DataReader: reads bytes into a buffer.
package androidx.media3.common;

import java.io.IOException;

public interface DataReader {
    /** Reads up to length bytes into buffer at offset; returns the count read, or -1 at the end of input. */
    int read(byte[] buffer, int offset, int length)
            throws IOException;
}
