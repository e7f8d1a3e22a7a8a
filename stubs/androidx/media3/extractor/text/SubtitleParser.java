// Stand-in for media3's androidx.media3.extractor.text.SubtitleParser: parses subtitle data into cues
// with their timing, handed to the output consumer.
package androidx.media3.extractor.text;

import androidx.media3.common.util.Consumer;

public interface SubtitleParser {
    /** Parses data[offset, offset + length) and hands each result (a CuesWithTiming) to output. */
    void parse(byte[] data, int offset, int length, OutputOptions outputOptions, Consumer output);

    /** How the parsed cues replace earlier ones. */
    int getCueReplacementBehavior();

    /** Output options for parse (none are read). */
    final class OutputOptions {
    }
}
