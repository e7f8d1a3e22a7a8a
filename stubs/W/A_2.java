// Stand-in for media3's ParsableByteArray (minified W.A_2): a big-endian reader over a byte array,
// with a read position and a limit.
package W;

public final class A_2 {
    byte[] data;
    int position;
    int limit;

    public A_2() {
        data = P_2.f;
    }

    /** Bytes left between the position and the limit. */
    public int a() {
        return limit - position;
    }

    /** The backing array. */
    public byte[] e() {
        return data;
    }

    public int f() {
        return position;
    }

    public int g() {
        return limit;
    }

    /** The unsigned byte at the position, without moving it. */
    public int j() {
        return data[position] & 0xFF;
    }

    /** Reads an unsigned byte. */
    public int G() {
        return data[position++] & 0xFF;
    }

    /** Reads an unsigned 16-bit value. */
    public int M() {
        return (G() << 8) | G();
    }

    /** Reads an unsigned 24-bit value. */
    public int J() {
        return (G() << 16) | (G() << 8) | G();
    }

    /** Copies length bytes from the position into buffer at offset, and moves past them. */
    public void l(byte[] buffer, int offset, int length) {
        System.arraycopy(data, position, buffer, offset, length);
        position += length;
    }

    /** Resets to position 0 and the given limit, with a new array when the current one is too small. */
    public void P(int limit) {
        R(data.length < limit ? new byte[limit] : data, limit);
    }

    /** Resets to read the whole array. */
    public void Q(byte[] data) {
        R(data, data.length);
    }

    /** Resets to read the array up to limit, from position 0. */
    public void R(byte[] data, int limit) {
        this.data = data;
        this.limit = limit;
        position = 0;
    }

    /** Sets the position, which must lie between 0 and the limit. */
    public void T(int position) {
        a_2.a(position >= 0 && position <= limit);
        this.position = position;
    }

    /** Skips bytes. */
    public void U(int bytes) {
        T(position + bytes);
    }
}
