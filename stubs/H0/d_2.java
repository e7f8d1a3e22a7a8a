// Stand-in for media3's CuesWithTiming (minified H0.d_2): cues with a start time and a duration. It is
// the same data as the project's app.subtitle.SubtitleSample, so it is one.
package H0;

import java.util.List;

public final class d_2 extends app.subtitle.SubtitleSample {
    public d_2(List<V.a_2> cues, long startTimeUs, long durationUs) {
        super(cues, startTimeUs, durationUs);
    }
}
