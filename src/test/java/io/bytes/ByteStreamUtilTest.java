/*
 * Checks that ByteStreamUtil.toByteArray returns every byte of a stream whatever its size and
 * however few bytes each read hands out. It must throw NullPointerException for a null stream and
 * pass on an IOException from the stream.
 */
package io.bytes;

import static org.junit.Assert.*;

import java.io.*;
import java.util.Random;
import org.junit.Test;

public class ByteStreamUtilTest {
    /** Hands out at most {@code chunk} bytes a read. */
    static InputStream trickle(byte[] data, int chunk) {
        return new ByteArrayInputStream(data) {
            @Override public synchronized int read(byte[] b, int off, int len) {
                return super.read(b, off, Math.min(len, chunk));
            }
        };
    }

    @Test
    public void readsFullyAcrossBufferBoundariesAndShortReads() throws IOException {
        Random rnd = new Random(2);
        // The sizes include empty input and pairs one apart (128/129, 640/641, 10880/10881,
        // 27264/27265), so lengths on both sides of each step are read.
        for (int size : new int[] {0, 1, 127, 128, 129, 640, 641, 2688, 10880, 10881, 27264, 27265, 100000}) {
            byte[] data = new byte[size];
            rnd.nextBytes(data);
            for (int chunk : new int[] {1, 7, 128, 100000}) {
                assertArrayEquals(size + "/" + chunk, data, ByteStreamUtil.toByteArray(trickle(data, chunk)));
            }
        }
        assertThrows(NullPointerException.class, () -> ByteStreamUtil.toByteArray(null));
        InputStream failing = new InputStream() {
            @Override public int read() throws IOException { throw new IOException("boom"); }
        };
        assertThrows(IOException.class, () -> ByteStreamUtil.toByteArray(failing));
    }
}
