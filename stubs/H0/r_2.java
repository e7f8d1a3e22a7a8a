// Stand-in for media3's SubtitleParser (minified H0.r_2): parses subtitle data into cues with their
// timing, handed to the output consumer.
package H0;

import androidx.media3.common.util.Consumer;

public interface r_2 {
    /** Parses data[offset, offset + length) and hands each result (a d_2) to output. */
    void b(byte[] data, int offset, int length, b_2 outputOptions, Consumer output);

    /** How the parsed cues replace earlier ones. */
    int c();

    /** Output options for b (none are read). */
    final class b_2 {
    }
}
