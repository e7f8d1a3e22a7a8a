// Stand-in for media3's androidx.media3.common.Format and its Builder: a track's sample MIME type,
// codecs, subsample offset and cue replacement behaviour, compared by value.
package androidx.media3.common;

import java.util.Objects;

public final class Format {
    public static final int CUE_REPLACEMENT_BEHAVIOR_REPLACE = 2;

    /** The sample MIME type. */
    public final String sampleMimeType;
    /** The subsample offset in microseconds; Long.MAX_VALUE when samples carry absolute times. */
    public final long subsampleOffsetUs;
    public final String codecs;
    public final int cueReplacementBehavior;

    private Format(Builder builder) {
        sampleMimeType = builder.sampleMimeType;
        subsampleOffsetUs = builder.subsampleOffsetUs;
        codecs = builder.codecs;
        cueReplacementBehavior = builder.cueReplacementBehavior;
    }

    /** A builder holding this format's values. */
    public Builder buildUpon() {
        return new Builder(this);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }
        Format other = (Format) obj;
        return subsampleOffsetUs == other.subsampleOffsetUs
                && cueReplacementBehavior == other.cueReplacementBehavior
                && Objects.equals(sampleMimeType, other.sampleMimeType)
                && Objects.equals(codecs, other.codecs);
    }

    @Override
    public int hashCode() {
        return Objects.hash(sampleMimeType, subsampleOffsetUs, codecs, cueReplacementBehavior);
    }

    public static final class Builder {
        private String sampleMimeType;
        private long subsampleOffsetUs = Long.MAX_VALUE;
        private String codecs;
        // 1: new cues merge with the earlier ones.
        private int cueReplacementBehavior = 1;

        public Builder() {
        }

        private Builder(Format format) {
            sampleMimeType = format.sampleMimeType;
            subsampleOffsetUs = format.subsampleOffsetUs;
            codecs = format.codecs;
            cueReplacementBehavior = format.cueReplacementBehavior;
        }

        public Builder setSampleMimeType(String sampleMimeType) {
            this.sampleMimeType = sampleMimeType;
            return this;
        }

        public Builder setCodecs(String codecs) {
            this.codecs = codecs;
            return this;
        }

        public Builder setSubsampleOffsetUs(long subsampleOffsetUs) {
            this.subsampleOffsetUs = subsampleOffsetUs;
            return this;
        }

        public Builder setCueReplacementBehavior(int cueReplacementBehavior) {
            this.cueReplacementBehavior = cueReplacementBehavior;
            return this;
        }

        public Format build() {
            return new Format(this);
        }
    }
}
