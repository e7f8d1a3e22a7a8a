package app.subtitle;

import androidx.media3.common.Format;
import androidx.media3.common.util.Consumer;

/**
 * Parses subtitle sample bytes into SubtitleSamples.
 */
public interface SubtitleDecoder {
    /** Parses data[offset, offset + length) and hands each SubtitleSample to output. */
    void parse(byte[] data, int offset, int length, Options options, Consumer output);

    /** Drops any state kept between parse calls; a decoder that keeps none has nothing to do. */
    default void reset() {
    }

    /** Parse options; the defaults hand on every cue. */
    final class Options {
        private static final Options DEFAULTS = new Options();

        private Options() {
        }

        public static Options defaults() {
            return DEFAULTS;
        }
    }

    /** Makes decoders for the formats it supports. */
    interface Factory {
        boolean supportsFormat(Format format);

        SubtitleDecoder create(Format format);

        /** How the cues of the created decoder replace earlier ones. */
        int getReplacementBehavior(Format format);
    }
}
