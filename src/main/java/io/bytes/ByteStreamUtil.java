package io.bytes;

import com.google.common.base.Preconditions;

import com.google.common.math.IntMath;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Queue;

/**
 * Minimized copy of ByteStreams from the Guava Library
 */
public abstract class ByteStreamUtil
{
    /**
     * Reads all remaining bytes of the stream into a byte array.
     * 
     * @return the bytes read
     * @throws IOException if reading fails
     */
    public static byte[] toByteArray( InputStream in ) throws IOException
    {
        Preconditions.checkNotNull( in );
        return toByteArrayInternal( in, new ArrayDeque<byte[]>( TO_BYTE_ARRAY_DEQUE_SIZE ), 0 );
    }

    private static final int BUFFER_SIZE = 8192;

    /** Max array length on JVM. */
    private static final int MAX_ARRAY_LEN = Integer.MAX_VALUE - 8;

    /** Large enough to never need to be expanded, unless the input is huge. */
    private static final int TO_BYTE_ARRAY_DEQUE_SIZE = 20;

    /**
     * The buffer sizes follow from how much has been read so far. At totalLen 0 the first buffer
     * is 128 bytes. Later buffers are 512, 2048, 8192 and then 16384 bytes. BUFFER_SIZE caps only
     * the first buffer.
     */
    private static byte[] toByteArrayInternal( InputStream in, Queue<byte[]> bufs, int totalLen ) throws IOException
    {
        // The first buffer is sized from what has been read so far (between 128 bytes and 8k);
        // each following buffer is larger. Full buffers are kept in the queue and joined at the end.
        int bufSize = Math.min( BUFFER_SIZE, Math.max( 128, Integer.highestOneBit( totalLen ) * 2 ) );
        while ( totalLen < MAX_ARRAY_LEN )
        {
            // Capping at the room left keeps totalLen from passing MAX_ARRAY_LEN.
            byte[] buf = new byte[Math.min( bufSize, MAX_ARRAY_LEN - totalLen )];
            bufs.add( buf );
            int off = 0;
            while ( off < buf.length )
            {
                // always OK to fill buf; its size plus the rest of bufs is never more than
                // MAX_ARRAY_LEN
                int r = in.read( buf, off, buf.length - off );
                if ( r == -1 )
                {
                    // The last buffer may be only partly filled, so the join relies on totalLen
                    // rather than on buffer lengths.
                    return joinBuffers( bufs, totalLen );
                }
                off += r;
                totalLen += r;
            }
            // grow the next buffer: four times while small, then twice
            bufSize = IntMath.saturatedMultiply( bufSize, bufSize < 4096 ? 4 : 2 );
        }

        // read MAX_ARRAY_LEN bytes without seeing end of stream
        if ( in.read() == -1 )
        {
            // oh, there's the end of the stream
            return joinBuffers( bufs, MAX_ARRAY_LEN );
        }
        else
        {
            // This is reached only when at least one more byte follows MAX_ARRAY_LEN bytes.
            throw new OutOfMemoryError( "input is too large to fit in a byte array" );
        }
    }

    /**
     * Precondition: the queued buffers, in order, hold at least totalLen bytes.
     */
    private static byte[] joinBuffers( Queue<byte[]> bufs, int totalLen )
    {
        if ( bufs.isEmpty() )
        { // no data was read
            return new byte[0];
        }

        byte[] first = bufs.remove();
        if ( first.length == totalLen )
        { // first buffer is exactly the right size
            // The buffer itself is returned, so the whole stream fit in the first buffer without
            // any copying.
            return first;
        }

        // We are guaranteed to be able to read totalLen bytes from the queued buffers

        int remaining = totalLen - first.length;
        // copyOf also truncates. For an empty stream, totalLen is 0 against a 128-byte buffer, so
        // this gives an empty array and the loop never runs.
        byte[] result = Arrays.copyOf( first, totalLen );
        int offset = first.length;
        while ( remaining > 0 )
        {
            byte[] buf = bufs.remove();
            // Only the filled part of the last buffer is copied.
            int bytesToCopy = Math.min( remaining, buf.length );
            System.arraycopy( buf, 0, result, offset, bytesToCopy );
            offset += bytesToCopy;
            remaining -= bytesToCopy;
        }
        return result;
    }

    /**
     * This stream discards all data but still checks its arguments, so a bad call fails the same
     * way as it would on a real stream.
     */
    private static final OutputStream nullOutputStream = new OutputStream()
    {

        /**
         * Discards all bytes written to this output stream.
         * 
         * @param b the data
         * @throws NullPointerException {@inheritDoc}
         */
        @Override
        public void write( byte[] b ) {
            Preconditions.checkNotNull( b );
        }

        /**
         * Discards all bytes written to this output stream.
         * 
         * @param b the data
         * @param off the start offset in the data
         * @param len the number of bytes to write
         * @throws NullPointerException {@inheritDoc}
         * @throws IndexOutOfBoundsException {@inheritDoc}
         */
        @Override
        public void write( byte[] b, int off, int len )
        {
            Preconditions.checkNotNull( b );
            Preconditions.checkPositionIndexes( off, off + len, b.length );
        }

        /**
         * Does nothing.
         */
        @Override
        public void write( int b )
        {
        }

        @Override
        public String toString()
        {
            return "ByteStreams.nullOutputStream()";
        }
    };
}
