/*
 * Turns one packet of bitmap subtitle data into cues. parse zlib-inflates the packet when needed,
 * then walks it as segments, each a one-byte type and a two-byte length; palette, display-geometry
 * and object-data segments fill a shared SubtitlePageState, and a type-128 segment renders the
 * stored run-length-coded pixels into a Bitmap cue and clears that state. All cues from one packet
 * are emitted together with unset timing, and each result replaces the cues shown before it. The
 * decoder keeps its buffers, page state and inflater across calls.
 */
package subtitle;

import android.graphics.Bitmap;

import androidx.media3.common.C;
import androidx.media3.common.Format;
import androidx.media3.common.text.Cue;
import androidx.media3.common.util.Consumer;
import androidx.media3.common.util.ParsableByteArray;
import androidx.media3.common.util.Util;
import androidx.media3.extractor.text.CuesWithTiming;
import androidx.media3.extractor.text.SubtitleParser;

import app.subtitle.SubtitleDecoder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.zip.Inflater;

public final class DvbSubtitleDecoder implements SubtitleParser, SubtitleDecoder {

    /**
     * Reset to the caller's array on each parse; after inflation it views the decompressed bytes
     * instead.
     */
    private final ParsableByteArray buffer = new ParsableByteArray();
    private final ParsableByteArray decompressed = new ParsableByteArray();

    private final SubtitlePageState pageState = new SubtitlePageState();

    /**
     * Created on the first compressed packet and reused after that.
     */
    private Inflater inflater;

    public DvbSubtitleDecoder() {
    }

    private void inflateIfNeeded(ParsableByteArray buffer) {
        // A first byte of 0x78 is the usual zlib header, so only such packets are inflated; if
        // inflation fails, the original bytes are parsed as they are.
        if (buffer.bytesLeft() > 0 && buffer.peekUnsignedByte() == 0x78) {
            if (inflater == null) {
                inflater = new Inflater();
            }
            if (Util.inflate(buffer, decompressed, inflater)) {
                buffer.reset(decompressed.getData(), decompressed.limit());
            }
        }
    }

    private static Cue parseSegment(ParsableByteArray buffer, SubtitlePageState pageState) {
        int limit = buffer.limit();
        int type = buffer.readUnsignedByte();
        // Big-endian header: bytes 14 00 05 give type 20 with a 5-byte payload.
        int pageDataLength = buffer.readUnsignedShort();

        int nextStartPosition = buffer.getPosition() + pageDataLength;
        // A length running past the end stops this packet by moving to the limit, because parse's
        // loop ends when fewer than 3 bytes are left.
        if (nextStartPosition > limit) {
            buffer.setPosition(limit);
            return null;
        }
        Cue cue = null;
        switch (type) {
            case 20:
                pageState.parseClut(buffer, pageDataLength);
                break;
            case 21:
                pageState.parseObjectData(buffer, pageDataLength);
                break;
            case 22:
                pageState.parseDisplayDefinition(buffer, pageDataLength);
                break;
            // Type 128 closes a page: the bitmap is built from what earlier segments stored, then
            // the state is cleared; unknown types are skipped by their length.
            case 128:
                cue = pageState.buildBitmap();
                pageState.reset();
        }
        // Parsing always resumes at the declared end, whatever the handler consumed, so a short or
        // odd payload does not shift the next header.
        buffer.setPosition(nextStartPosition);
        return cue;
    }

    @Override
    public void parse(byte[] data, int offset, int length, SubtitleParser.OutputOptions outputOptions, Consumer outputCallback) {
        this.buffer.reset(data, length + offset);
        this.buffer.setPosition(offset);
        inflateIfNeeded(this.buffer);
        // State from an earlier packet is dropped, so a page has to be complete within one packet.
        pageState.reset();
        ArrayList<Cue> cues = new ArrayList<>();
        while (buffer.bytesLeft() >= 3) {
            Cue cue = parseSegment(buffer, pageState);
            if (cue != null) {
                cues.add(cue);
            }
        }
        // Cues carry no start time or duration here, and the list may be empty.
        outputCallback.accept(new CuesWithTiming(cues, C.TIME_UNSET, C.TIME_UNSET));
    }

    @Override
    public void parse(byte[] data, int offset, int length, Options options, Consumer output) {
        // The options of the app interface are ignored and default output options are used.
        parse(data, offset, length, new SubtitleParser.OutputOptions(), output);
    }

    @Override
    public int getCueReplacementBehavior() {
        return Format.CUE_REPLACEMENT_BEHAVIOR_REPLACE;
    }

    private static final class SubtitlePageState {

        private final ParsableByteArray buffer = new ParsableByteArray();
        /**
         * Maps 8-bit palette indices to ARGB; entries not set by a palette segment stay 0, fully
         * transparent.
         */
        private final int[] colorPalette = new int[256];

        private int displayWidth;
        private int displayHeight;
        private int originX;
        private int originY;
        private int bitmapWidth;
        private int bitmapHeight;
        private boolean paletteLoaded;

        public SubtitlePageState() {
        }

        private void parseObjectData(ParsableByteArray data, int remainingBytes) {
            if (remainingBytes < 4) {
                return;
            }
            data.skipBytes(3);
            // Bit 7 of this byte marks the start of a new object; without it, the bytes append to
            // the current object.
            boolean inSection = (data.readUnsignedByte() & 0x80) != 0;
            int remaining = remainingBytes - 4;
            if (inSection) {
                if (remaining < 7) {
                    return;
                }
                int sectionLength = data.readUnsignedInt24();
                if (sectionLength < 4) {
                    return;
                }
                this.bitmapWidth = data.readUnsignedShort();
                this.bitmapHeight = data.readUnsignedShort();
                // The section length includes width and height, hence minus 4: a length of 104
                // leaves 100 pixel bytes.
                this.buffer.reset(sectionLength - 4);
                // 11 is the 4 header bytes plus 3 of length, 2 of width and 2 of height.
                remaining = remainingBytes - 11;
            }
            int position = this.buffer.getPosition();
            int limit = this.buffer.limit();
            if (position < limit && remaining > 0) {
                // The copy is capped by the payload left and the free room in the pixel buffer;
                // the position records how many bytes have arrived, which buildBitmap checks.
                int bytesToRead = Math.min(remaining, limit - position);
                data.readBytes(this.buffer.getData(), position, bytesToRead);
                this.buffer.setPosition(position + bytesToRead);
            }
        }

        private void parseDisplayDefinition(ParsableByteArray data, int remainingBytes) {
            // Needs 19 bytes: width and height (4), 11 skipped, then left and top (4); a shorter
            // payload keeps the earlier geometry.
            if (remainingBytes < 19) {
            } else {
                this.displayWidth = data.readUnsignedShort();
                this.displayHeight = data.readUnsignedShort();
                data.skipBytes(11);
                int left = data.readUnsignedShort();
                int top = data.readUnsignedShort();
                this.originX = left;
                this.originY = top;
            }
        }

        private void parseClut(ParsableByteArray data, int remainingBytes) {
            // The payload must be 2 header bytes plus whole 5-byte entries: 12 bytes give 2
            // entries, while 11 is rejected and the old palette stays.
            if (remainingBytes % 5 != 2) {
                return;
            }
            data.skipBytes(2);
            Arrays.fill(this.colorPalette, 0);
            int entryCount = remainingBytes / 5;
            for (int i = 0; i < entryCount; ++i) {
                int index = data.readUnsignedByte();
                int y = data.readUnsignedByte();
                int cr = data.readUnsignedByte();
                int cb = data.readUnsignedByte();
                int a = data.readUnsignedByte();
                // Full-range YCbCr to RGB with JPEG-style coefficients, each channel clamped to
                // 0..255 and alpha used as given; Y 128 with Cr and Cb at 128 gives gray 0x808080.
                double y2 = y;
                double cr2 = cr - 128;
                double cb2 = cb - 128;
                this.colorPalette[index] = /* a */
                        (a << 24) |
                                /* r */
                                (Util.constrainValue((int) (y2 + ((cr2) * 1.402)), 0, 255) << 16) |
                                /* g */
                                (Util.constrainValue((int) (y2 - (cb2 * 0.34414) - (cr2 * 0.71414)), 0, 255) << 8) |
                                /* b */
                                Util.constrainValue((int) (y2 + (cb2 * 1.772)), 0, 255);
            }
            this.paletteLoaded = true;
        }

        public Cue buildBitmap() {
            // Builds only when display size, object size and palette are all set and the pixel
            // buffer is exactly full; otherwise it returns null, e.g. when part of the object
            // never arrived.
            if (displayWidth != 0 && displayHeight != 0 && bitmapWidth != 0
                    && bitmapHeight != 0 && buffer.limit() != 0
                    && buffer.getPosition() == buffer.limit() && paletteLoaded) {
                buffer.setPosition(0);
                int colorHex = 0;
                int[] pixels = new int[(bitmapWidth * bitmapHeight)];
                int pixelIndex = 0;
                while (pixelIndex < pixels.length) {
                    // A nonzero byte is one pixel of that palette index; 0 is an escape followed
                    // by a control byte.
                    int code = buffer.readUnsignedByte();
                    if (code != 0) {
                        pixels[pixelIndex++] = colorPalette[code];
                    } else {
                        code = buffer.readUnsignedByte();
                        if (code != 0) {
                            int runLength;
                            // Bit 6 selects a 14-bit run length using the next byte, bit 7 means a
                            // palette index byte follows, otherwise index 0 is used: 00 C1 05 07
                            // fills 261 pixels with index 7, and 00 00 writes nothing.
                            if ((code & 0x40) == 0) {
                                runLength = code & 0x3F;
                            } else {
                                runLength = ((code & 0x3F) << 8) | buffer.readUnsignedByte();
                            }
                            if ((code & 0x80) == 0) {
                                colorHex = colorPalette[0];
                            } else {
                                colorHex = colorPalette[buffer.readUnsignedByte()];
                            }
                            // Runs are clipped at the end of the bitmap, and a zero-length run
                            // writes nothing.
                            int runEnd = Math.min(pixelIndex + runLength, pixels.length);
                            Arrays.fill(pixels, pixelIndex, runEnd, colorHex);
                            pixelIndex = runEnd;
                        }
                    }
                }
                // Pixels are row-major, bitmapWidth per row.
                Bitmap bitmap = Bitmap.createBitmap(pixels, bitmapWidth, bitmapHeight, Bitmap.Config.ARGB_8888);
                // Position, line and size are fractions of the display: an origin x of 360 on a
                // 720-wide display puts the left edge at 0.5.
                return new Cue.Builder()
                        .setBitmap(bitmap)
                        .setPosition((float) originX / displayWidth)
                        .setPositionAnchor(Cue.ANCHOR_TYPE_START)
                        .setLine((float) originY / displayHeight, Cue.LINE_TYPE_FRACTION)
                        .setLineAnchor(Cue.ANCHOR_TYPE_START)
                        .setSize((float) bitmapWidth / displayWidth)
                        .setBitmapHeight((float) bitmapHeight / displayHeight)
                        .build();

            }
            return null;
        }

        /**
         * The palette values stay, but buildBitmap ignores them until a new palette segment sets
         * paletteLoaded again.
         */
        public void reset() {
            this.displayWidth = 0;
            this.displayHeight = 0;
            this.originX = 0;
            this.originY = 0;
            this.bitmapWidth = 0;
            this.bitmapHeight = 0;
            this.buffer.reset(0);
            this.paletteLoaded = false;
        }

    }

}
