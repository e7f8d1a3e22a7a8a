// Stand-in for media3's androidx.media3.common.DataReader: reads bytes into a buffer.
package androidx.media3.common;

import androidx.media3.datasource.DataSourceException;

import Y.D_2;
import Y.G_2;
import Y.w_2;

import java.io.EOFException;
import java.io.InterruptedIOException;

public interface DataReader {
    /** Reads up to length bytes into buffer at offset; returns the count read, or -1 at the end of input. */
    int read(byte[] buffer, int offset, int length)
            throws D_2.a_2, G_2.a_2, Y.d_2.a_2, Y.g_2.a_2, w_2.b_2, DataSourceException, EOFException, InterruptedIOException;
}
