// Stand-in for the minified media3 PlaybackParameters (T.I_2): the playback speed.
package T;

public final class I_2 {
    // speed
    public final float a;

    public I_2(float speed) { this.a = speed; }
}
