// Stand-in for media3's androidx.media3.common.util.ParsableByteArray: a big-endian reader over a
// byte array, with a read position and a limit.
package androidx.media3.common.util;

public final class ParsableByteArray {
    byte[] data;
    int position;
    int limit;

    public ParsableByteArray() {
        data = Util.EMPTY_BYTE_ARRAY;
    }

    /** Bytes left between the position and the limit. */
    public int bytesLeft() {
        return limit - position;
    }

    /** The backing array. */
    public byte[] getData() {
        return data;
    }

    public int getPosition() {
        return position;
    }

    public int limit() {
        return limit;
    }

    /** The unsigned byte at the position, without moving it. */
    public int peekUnsignedByte() {
        return data[position] & 0xFF;
    }

    /** Reads an unsigned byte. */
    public int readUnsignedByte() {
        return data[position++] & 0xFF;
    }

    /** Reads an unsigned 16-bit value. */
    public int readUnsignedShort() {
        return (readUnsignedByte() << 8) | readUnsignedByte();
    }

    /** Reads an unsigned 24-bit value. */
    public int readUnsignedInt24() {
        return (readUnsignedByte() << 16) | (readUnsignedByte() << 8) | readUnsignedByte();
    }

    /** Copies length bytes from the position into buffer at offset, and moves past them. */
    public void readBytes(byte[] buffer, int offset, int length) {
        System.arraycopy(data, position, buffer, offset, length);
        position += length;
    }

    /** Resets to position 0 and the given limit, with a new array when the current one is too small. */
    public void reset(int limit) {
        reset(data.length < limit ? new byte[limit] : data, limit);
    }

    /** Resets to read the whole array. */
    public void reset(byte[] data) {
        reset(data, data.length);
    }

    /** Resets to read the array up to limit, from position 0. */
    public void reset(byte[] data, int limit) {
        this.data = data;
        this.limit = limit;
        position = 0;
    }

    /** Sets the position, which must lie between 0 and the limit. */
    public void setPosition(int position) {
        Assertions.checkArgument(position >= 0 && position <= limit);
        this.position = position;
    }

    /** Skips bytes. */
    public void skipBytes(int bytes) {
        setPosition(position + bytes);
    }
}
