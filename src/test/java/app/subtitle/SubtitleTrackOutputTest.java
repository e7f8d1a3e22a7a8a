/*
 * Checks DVB subtitle decoding and SubtitleTrackOutput, which sits in front of a downstream
 * TrackOutput and turns subtitle samples into encoded cue samples. Fixed segment byte arrays are
 * joined into pages. decode runs them through DvbSubtitleDecoder directly, while output wraps a
 * recording Sink with a decoder factory that accepts only application/dvbsubs. The track-output
 * tests pass a format, then sample data, then sample metadata, and read back what reached the
 * Sink.
 */
package app.subtitle;

import static org.junit.Assert.*;

import androidx.media3.common.DataReader;
import androidx.media3.common.Format;
import androidx.media3.common.text.Cue;
import androidx.media3.common.util.ParsableByteArray;
import androidx.media3.extractor.TrackOutput;
import androidx.media3.extractor.text.SubtitleParser;
import java.io.*;
import java.util.*;
import java.util.zip.Deflater;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import subtitle.DvbSubtitleDecoder;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class SubtitleTrackOutputTest {
    /**
     * Opaque white and opaque black as ARGB ints, the expected pixel colours.
     */
    static final int W = 0xFFFFFFFF, K = 0xFF000000;
    static final byte[] DISPLAY = bytes(22, 0, 19, 2, 208, 2, 64, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 104, 1, 32);
    static final byte[] CLUT = bytes(20, 0, 12, 0, 0, 1, 255, 128, 128, 255, 2, 0, 128, 128, 255);
    // 2x2 object: pixel 1, a run of two of colour 2, pixel 1
    static final byte[] OBJECT = bytes(21, 0, 16, 0, 0, 0, 0x80, 0, 0, 9, 0, 2, 0, 2, 1, 0, 0x82, 2, 1);
    static final byte[] END = bytes(128, 0, 0);

    /**
     * Narrows each int to a byte, so values above 127 become the matching negative byte and the
     * tables can be written unsigned.
     */
    static byte[] bytes(int... v) {
        byte[] b = new byte[v.length];
        for (int i = 0; i < v.length; i++) b[i] = (byte) v[i];
        return b;
    }

    static byte[] join(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] p : parts) out.write(p, 0, p.length);
        return out.toByteArray();
    }

    /**
     * Parses the whole array and gathers the cues of every sample the decoder emits; the cast
     * expects those samples to be SubtitleSample.
     */
    static List<Cue> decode(byte[] data) {
        List<Cue> cues = new ArrayList<>();
        new DvbSubtitleDecoder().parse(data, 0, data.length, new SubtitleParser.OutputOptions(), s -> cues.addAll(((SubtitleSample) s).cues));
        return cues;
    }

    /**
     * Expects a cue centred on both axes, with width and height fractions 2/720 and 2/576, whose
     * 2x2 bitmap reads white, black, black, white row by row.
     */
    static void assertCue(Cue cue) {
        assertEquals(0.5f, cue.position, 1e-6);
        assertEquals(0.5f, cue.line, 1e-6);
        assertEquals(2f / 720, cue.size, 1e-6);
        assertEquals(2f / 576, cue.bitmapHeight, 1e-6);
        int[] px = new int[4];
        cue.bitmap.getPixels(px, 0, 2, 0, 0, 2, 2);
        assertArrayEquals(new int[] {W, K, K, W}, px);
    }

    /** Records what the track output hands downstream. */
    static class Sink implements TrackOutput {
        final List<Format> formats = new ArrayList<>();
        final ByteArrayOutputStream data = new ByteArrayOutputStream();
        /**
         * One entry per sample: time, flags, size and offset, in that order.
         */
        final List<long[]> samples = new ArrayList<>();
        public void format(Format format) { formats.add(format); }
        public void sampleData(ParsableByteArray d, int length, int part) { byte[] b = new byte[length]; d.readBytes(b, 0, length); data.write(b, 0, length); }
        public int sampleData(DataReader in, int length, boolean allowEnd, int part) { return -2; }
        public void sampleMetadata(long t, int flags, int size, int offset, TrackOutput.CryptoData crypto) { samples.add(new long[] {t, flags, size, offset}); }
    }

    static SubtitleTrackOutput output(Sink sink) {
        // Only application/dvbsubs is supported; the replacement behaviour reported for the cue
        // format comes from a fresh decoder.
        return new SubtitleTrackOutput(sink, new SubtitleDecoder.Factory() {
            public boolean supportsFormat(Format f) { return "application/dvbsubs".equals(f.sampleMimeType); }
            public SubtitleDecoder create(Format f) { return new DvbSubtitleDecoder(); }
            public int getReplacementBehavior(Format f) { return new DvbSubtitleDecoder().getCueReplacementBehavior(); }
        });
    }

    @Test
    public void dvbSegmentsDecodeIntoABitmapCue() {
        // One complete page gives exactly one cue.
        List<Cue> cues = decode(join(DISPLAY, CLUT, OBJECT, END));
        assertEquals(1, cues.size());
        assertCue(cues.get(0));
    }

    @Test
    public void compressedSplitAndBrokenPages() {
        byte[] page = join(DISPLAY, CLUT, OBJECT, END);
        Deflater deflater = new Deflater();
        deflater.setInput(page);
        deflater.finish();
        byte[] z = new byte[200];
        // A deflated copy of the page yields the same cue, so the decoder accepts compressed
        // input.
        assertCue(decode(Arrays.copyOf(z, deflater.deflate(z))).get(0));
        byte[] head = bytes(21, 0, 14, 0, 0, 0, 0x80, 0, 0, 9, 0, 2, 0, 2, 1, 0, 0x82);
        byte[] tail = bytes(21, 0, 6, 0, 0, 0, 0, 2, 1);
        // The object split across two segments, head then tail, still decodes to the same cue.
        assertCue(decode(join(DISPLAY, CLUT, head, tail, END)).get(0));
        // No cue comes out without the colour table, with only the first part of the object, or
        // with the object cut short and no end segment.
        assertTrue(decode(join(DISPLAY, OBJECT, END)).isEmpty());
        assertTrue(decode(join(DISPLAY, CLUT, head, END)).isEmpty());
        assertTrue(decode(join(DISPLAY, CLUT, Arrays.copyOf(OBJECT, 10))).isEmpty());
        // Two pages back to back give two cues.
        assertEquals(2, decode(join(page, page)).size());
    }

    @Test
    public void trackOutputWritesDecodedCues() throws IOException {
        Sink sink = new Sink();
        SubtitleTrackOutput out = output(sink);
        out.format(new Format.Builder().setSampleMimeType("application/dvbsubs").build());
        Format cues = sink.formats.get(0);
        // Downstream gets a cue format instead: the original MIME type moved to codecs,
        // replacement behaviour 2 from the decoder, and subsampleOffsetUs set to Long.MAX_VALUE.
        assertEquals("application/x-media3-cues", cues.sampleMimeType);
        assertEquals("application/dvbsubs", cues.codecs);
        assertEquals(2, cues.cueReplacementBehavior);
        assertEquals(Long.MAX_VALUE, cues.subsampleOffsetUs);
        byte[] page = join(DISPLAY, CLUT, OBJECT, END);
        ParsableByteArray in = new ParsableByteArray();
        in.reset(page);
        out.sampleData(in, page.length, 0);
        // Metadata closes the sample; the size passed on must equal the encoded bytes the Sink
        // received, not the input page length.
        out.sampleMetadata(5000, 1, page.length, 0, null);
        // The encoded sample read back holds a leading long, a cue count of 1, the cue's position,
        // 24 skipped bytes, two ints of 2 before four pixel ints, and no bytes left over.
        DataInputStream enc = new DataInputStream(new ByteArrayInputStream(sink.data.toByteArray()));
        assertEquals(-9223372036854775807L, enc.readLong());
        assertEquals(1, enc.readInt());
        assertEquals(0.5f, enc.readFloat(), 1e-6);
        enc.skipBytes(24);
        assertEquals(2, enc.readInt());
        assertEquals(2, enc.readInt());
        assertArrayEquals(new int[] {W, K, K, W}, new int[] {enc.readInt(), enc.readInt(), enc.readInt(), enc.readInt()});
        assertEquals(0, enc.available());
        assertArrayEquals(new long[] {5000, 1, sink.data.size(), 0}, sink.samples.get(0));
    }

    @Test
    public void pendingBytesPassThroughAndErrors() throws IOException {
        Sink sink = new Sink();
        SubtitleTrackOutput out = output(sink);
        out.format(new Format.Builder().setSampleMimeType("application/dvbsubs").build());
        byte[] page = join(DISPLAY, CLUT, OBJECT, END);
        byte[] two = join(page, Arrays.copyOf(page, 30));
        // One read delivers a full page plus the first 30 bytes of a second. Metadata with offset
        // 30 marks those trailing bytes as the next sample's, and the remaining bytes then
        // complete that sample at time 2.
        out.sampleData((buf, off, len) -> { System.arraycopy(two, 0, buf, off, two.length); return two.length; }, two.length, false, 0);
        out.sampleMetadata(1, 0, page.length, 30, null);
        ParsableByteArray rest = new ParsableByteArray();
        rest.reset(Arrays.copyOfRange(page, 30, page.length));
        out.sampleData(rest, page.length - 30, 0);
        out.sampleMetadata(2, 0, page.length, 0, null);
        assertEquals(2, sink.samples.size());
        assertEquals(2, sink.samples.get(1)[0]);
        // At end of input, -1 comes back when the end is allowed; otherwise an EOFException is
        // thrown.
        assertEquals(-1, out.sampleData((b, o, l) -> -1, 4, true, 0));
        assertThrows(EOFException.class, () -> out.sampleData((b, o, l) -> -1, 4, false, 0));
        // Metadata with crypto data is rejected.
        assertThrows(IllegalArgumentException.class, () -> out.sampleMetadata(3, 0, 0, 0, new TrackOutput.CryptoData()));

        Format vtt = new Format.Builder().setSampleMimeType("text/vtt").build();
        // A format the factory does not support, here text/vtt, is passed on unchanged, and so are
        // its metadata and its data reads (the Sink's -2); video/avc is rejected outright.
        out.format(vtt);
        assertSame(vtt, sink.formats.get(1));
        out.sampleMetadata(4, 0, 9, 0, null);
        assertArrayEquals(new long[] {4, 0, 9, 0}, sink.samples.get(2));
        assertEquals(-2, out.sampleData((b, o, l) -> -1, 4, false, 0));
        assertThrows(IllegalArgumentException.class, () -> out.format(new Format.Builder().setSampleMimeType("video/avc").build()));
    }
}
