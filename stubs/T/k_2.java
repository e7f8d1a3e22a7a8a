// Stand-in for media3's DataReader (minified T.k_2): reads bytes into a buffer.
package T;

import Y.D_2;
import Y.G_2;
import Y.w_2;
import Y.y_2;

import java.io.EOFException;
import java.io.InterruptedIOException;

public interface k_2 {
    /** Reads up to length bytes into buffer at offset; returns the count read, or -1 at the end of input. */
    int d(byte[] buffer, int offset, int length)
            throws D_2.a_2, G_2.a_2, Y.d_2.a_2, Y.g_2.a_2, w_2.b_2, y_2, EOFException, InterruptedIOException;
}
