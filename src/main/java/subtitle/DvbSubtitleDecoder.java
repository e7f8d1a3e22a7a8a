package subtitle;

import H0.d_2;
import H0.r_2;

import W.A_2;
import W.P_2;
import W.h_2;

import android.graphics.Bitmap;

import app.subtitle.SubtitleDecoder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.zip.Inflater;

public final class DvbSubtitleDecoder implements r_2, SubtitleDecoder {

    private final A_2 buffer = new A_2();
    private final A_2 decompressed = new A_2();

    private final SubtitlePageState pageState = new SubtitlePageState();

    private Inflater inflater;

    public DvbSubtitleDecoder() {
    }

    private void inflateIfNeeded(A_2 buffer) {
        if (buffer.a() > 0 && buffer.j() == 0x78) {
            if (inflater == null) {
                inflater = new Inflater();
            }
            if (P_2.x0(buffer, decompressed, inflater)) {
                buffer.R(decompressed.e(), decompressed.g());
            }
        }
    }

    private static V.a_2 parseSegment(A_2 buffer, SubtitlePageState pageState) {
        int limit = buffer.g();
        int type = buffer.G();
        int pageDataLength = buffer.M();

        int nextStartPosition = buffer.f() + pageDataLength;
        if (nextStartPosition > limit) {
            buffer.T(limit);
            return null;
        }
        V.a_2 cue = null;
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
            case 128:
                cue = pageState.buildBitmap();
                pageState.reset();
        }
        buffer.T(nextStartPosition);
        return cue;
    }

    @Override
    public void b(byte[] data, int offset, int length, r_2.b_2 outputOptions, h_2 outputCallback) {
        this.buffer.R(data, length + offset);
        this.buffer.T(offset);
        inflateIfNeeded(this.buffer);
        pageState.reset();
        ArrayList<V.a_2> cues = new ArrayList<>();
        while (buffer.a() >= 3) {
            V.a_2 cue = parseSegment(buffer, pageState);
            if (cue != null) {
                cues.add(cue);
            }
        }
        outputCallback.a(new d_2(cues, -9223372036854775807L, -9223372036854775807L));
    }

    @Override
    public void parse(byte[] data, int offset, int length, Options options, h_2 output) {
        b(data, offset, length, new r_2.b_2(), output);
    }

    @Override
    public int c() {
        return 2;
    }

    private static final class SubtitlePageState {

        private final A_2 buffer = new A_2();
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

        private void parseObjectData(A_2 data, int remainingBytes) {
            if (remainingBytes < 4) {
                return;
            }
            data.U(3);
            boolean inSection = (data.G() & 0x80) != 0;
            int remaining = remainingBytes - 4;
            if (inSection) {
                if (remaining < 7) {
                    return;
                }
                int sectionLength = data.J();
                if (sectionLength < 4) {
                    return;
                }
                this.bitmapWidth = data.M();
                this.bitmapHeight = data.M();
                this.buffer.P(sectionLength - 4);
                remaining = remainingBytes - 11;
            }
            int position = this.buffer.f();
            int limit = this.buffer.g();
            if (position < limit && remaining > 0) {
                int bytesToRead = Math.min(remaining, limit - position);
                data.l(this.buffer.e(), position, bytesToRead);
                this.buffer.T(position + bytesToRead);
            }
        }

        private void parseDisplayDefinition(A_2 data, int remainingBytes) {
            if (remainingBytes < 19) {
            } else {
                this.displayWidth = data.M();
                this.displayHeight = data.M();
                data.U(11);
                int left = data.M();
                int top = data.M();
                this.originX = left;
                this.originY = top;
            }
        }

        private void parseClut(A_2 data, int remainingBytes) {
            if (remainingBytes % 5 != 2) {
                return;
            }
            data.U(2);
            Arrays.fill(this.colorPalette, 0);
            int entryCount = remainingBytes / 5;
            for (int i = 0; i < entryCount; ++i) {
                int index = data.G();
                int y = data.G();
                int cr = data.G();
                int cb = data.G();
                int a = data.G();
                double y2 = y;
                double cr2 = cr - 128;
                double cb2 = cb - 128;
                this.colorPalette[index] = /* a */
                        (a << 24) |
                                /* r */
                                (P_2.r((int) (y2 + ((cr2) * 1.402)), 0, 255) << 16) |
                                /* g */
                                (P_2.r((int) (y2 - (cb2 * 0.34414) - (cr2 * 0.71414)), 0, 255) << 8) |
                                /* b */
                                P_2.r((int) (y2 + (cb2 * 1.772)), 0, 255);
            }
            this.paletteLoaded = true;
        }

        public V.a_2 buildBitmap() {
            if (displayWidth != 0 && displayHeight != 0 && bitmapWidth != 0
                    && bitmapHeight != 0 && buffer.g() != 0
                    && buffer.f() == buffer.g() && paletteLoaded) {
                buffer.T(0);
                int colorHex = 0;
                int[] pixels = new int[(bitmapWidth * bitmapHeight)];
                int pixelIndex = 0;
                while (pixelIndex < pixels.length) {
                    int colorValueCount = buffer.G();
                    if (colorValueCount != 0) {
                        pixels[pixelIndex++] = colorPalette[colorValueCount];
                    } else {
                        colorValueCount = buffer.G();
                        if (colorValueCount != 0) {
                            int runLength;
                            if ((colorValueCount & 0x40) == 0) {
                                runLength = colorValueCount & 0x3F;
                            } else {
                                runLength = ((colorValueCount & 0x3F) << 8) | buffer.G();
                            }
                            if ((colorValueCount & 0x80) == 0) {
                                colorHex = colorPalette[0];
                            } else {
                                colorHex = colorPalette[buffer.G()];
                            }
                            int runEnd = Math.min(pixelIndex + runLength, pixels.length);
                            Arrays.fill(pixels, pixelIndex, runEnd, colorHex);
                            pixelIndex = runEnd;
                        }
                    }
                }
                Bitmap bitmap = Bitmap.createBitmap(pixels, bitmapWidth, bitmapHeight, Bitmap.Config.ARGB_8888);
                return new V.a_2.b_2()
                        .f(bitmap)
                        .k((float) originX / displayWidth)
                        .l(0)
                        .h((float) originY / displayHeight, 0)
                        .i(0)
                        .n((float) bitmapWidth / displayWidth)
                        .g((float) bitmapHeight / displayHeight)
                        .a();

            }
            return null;
        }

        public void reset() {
            this.displayWidth = 0;
            this.displayHeight = 0;
            this.originX = 0;
            this.originY = 0;
            this.bitmapWidth = 0;
            this.bitmapHeight = 0;
            this.buffer.P(0);
            this.paletteLoaded = false;
        }

    }

}
