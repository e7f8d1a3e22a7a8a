package app.subtitle;

import android.graphics.Bitmap;

import androidx.media3.common.text.Cue;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.List;

/**
 * Serialises a sample's cues and duration into the bytes of one cue sample: the duration, the cue
 * count, then per cue its position, anchors, line, size, bitmap height and bitmap (width, height and
 * ARGB pixels; 0 x 0 without a bitmap), all big-endian.
 */
final class SampleEncoder {
    byte[] encode(List<Cue> cues, long durationUs) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (DataOutputStream out = new DataOutputStream(bytes)) {
            out.writeLong(durationUs);
            out.writeInt(cues.size());
            for (Cue cue : cues) {
                out.writeFloat(cue.position);
                out.writeInt(cue.positionAnchor);
                out.writeFloat(cue.line);
                out.writeInt(cue.lineType);
                out.writeInt(cue.lineAnchor);
                out.writeFloat(cue.size);
                out.writeFloat(cue.bitmapHeight);
                Bitmap bitmap = cue.bitmap;
                int width = bitmap == null ? 0 : bitmap.getWidth();
                int height = bitmap == null ? 0 : bitmap.getHeight();
                out.writeInt(width);
                out.writeInt(height);
                if (bitmap != null) {
                    int[] pixels = new int[width * height];
                    bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
                    for (int pixel : pixels) {
                        out.writeInt(pixel);
                    }
                }
            }
        } catch (IOException e) {
            // A ByteArrayOutputStream does not throw.
            throw new IllegalStateException(e);
        }
        return bytes.toByteArray();
    }
}
