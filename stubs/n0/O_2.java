// Stand-in for media3's TrackOutput (minified n0.O_2): receives a track's format, sample data and
// sample metadata.
package n0;

import androidx.media3.common.util.ParsableByteArray;

import Y.D_2;
import Y.G_2;
import Y.w_2;
import Y.y_2;

import java.io.EOFException;
import java.io.InterruptedIOException;

public interface O_2 {
    /** The track's format. */
    void f(androidx.media3.common.a_2 format);

    /** Takes length bytes of sample data from data. */
    void a(ParsableByteArray data, int length, int sampleDataPart);

    /** Takes up to length bytes of sample data from the reader; returns the count, or -1 at the end when allowed. */
    int b(T.k_2 input, int length, boolean allowEndOfInput, int sampleDataPart)
            throws D_2.a_2, G_2.a_2, Y.d_2.a_2, Y.g_2.a_2, w_2.b_2, y_2, EOFException, InterruptedIOException;

    default void c(ParsableByteArray data, int length) {
        a(data, length, 0);
    }

    /** Ends a sample: its time, flags, size, and the count of bytes written after it. */
    void d(long timeUs, int flags, int size, int offset, a_2 cryptoData);

    /** Encryption data of a sample. */
    final class a_2 {
    }
}
