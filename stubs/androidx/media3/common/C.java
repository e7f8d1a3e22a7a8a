// Stand-in for media3's androidx.media3.common.C: the constants the code names.
package androidx.media3.common;

public final class C {
    private C() {}

    public static final long TIME_UNSET = Long.MIN_VALUE + 1;

    public static final long LENGTH_UNSET = -1;

    public static final int RESULT_END_OF_INPUT = -1;

    public static final int TRACK_TYPE_TEXT = 3;
}
