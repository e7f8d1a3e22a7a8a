// Stand-in for media3's Format (minified androidx.media3.common.a_2) and its Builder (b_2): a track's
// sample MIME type (n), codecs, subsample offset (s) and cue replacement behaviour, compared by value.
package androidx.media3.common;

import java.util.Objects;

public final class a_2 {
    /** The sample MIME type. */
    public final String n;
    /** The subsample offset in microseconds; Long.MAX_VALUE when samples carry absolute times. */
    public final long s;
    public final String codecs;
    public final int cueReplacementBehavior;

    private a_2(b_2 builder) {
        n = builder.sampleMimeType;
        s = builder.subsampleOffsetUs;
        codecs = builder.codecs;
        cueReplacementBehavior = builder.cueReplacementBehavior;
    }

    /** A builder holding this format's values. */
    public b_2 a() {
        return new b_2(this);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }
        a_2 other = (a_2) obj;
        return s == other.s
                && cueReplacementBehavior == other.cueReplacementBehavior
                && Objects.equals(n, other.n)
                && Objects.equals(codecs, other.codecs);
    }

    @Override
    public int hashCode() {
        return Objects.hash(n, s, codecs, cueReplacementBehavior);
    }

    public static final class b_2 {
        private String sampleMimeType;
        private long subsampleOffsetUs = Long.MAX_VALUE;
        private String codecs;
        // 1: new cues merge with the earlier ones.
        private int cueReplacementBehavior = 1;

        public b_2() {
        }

        private b_2(a_2 format) {
            sampleMimeType = format.n;
            subsampleOffsetUs = format.s;
            codecs = format.codecs;
            cueReplacementBehavior = format.cueReplacementBehavior;
        }

        public b_2 o0(String sampleMimeType) {
            this.sampleMimeType = sampleMimeType;
            return this;
        }

        public b_2 O(String codecs) {
            this.codecs = codecs;
            return this;
        }

        public b_2 s0(long subsampleOffsetUs) {
            this.subsampleOffsetUs = subsampleOffsetUs;
            return this;
        }

        public b_2 S(int cueReplacementBehavior) {
            this.cueReplacementBehavior = cueReplacementBehavior;
            return this;
        }

        public a_2 K() {
            return new a_2(this);
        }
    }
}
