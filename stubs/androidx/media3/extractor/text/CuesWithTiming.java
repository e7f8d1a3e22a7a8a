// Stand-in for media3's androidx.media3.extractor.text.CuesWithTiming: cues with a start time and a
// duration. It is the same data as the project's app.subtitle.SubtitleSample, so it is one.
package androidx.media3.extractor.text;

import androidx.media3.common.text.Cue;

import java.util.List;

public final class CuesWithTiming extends app.subtitle.SubtitleSample {
    public CuesWithTiming(List<Cue> cues, long startTimeUs, long durationUs) {
        super(cues, startTimeUs, durationUs);
    }
}
