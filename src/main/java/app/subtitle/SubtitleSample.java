package app.subtitle;

import androidx.media3.common.text.Cue;

import java.util.List;

/**
 * One parsed subtitle sample: its cues, their start time (relative to the sample's time) and their
 * duration. A time of C.TIME_UNSET means unset.
 */
public class SubtitleSample {
    public final List<Cue> cues;
    public final long startTimeUs;
    public final long durationUs;

    public SubtitleSample(List<Cue> cues, long startTimeUs, long durationUs) {
        this.cues = cues;
        this.startTimeUs = startTimeUs;
        this.durationUs = durationUs;
    }
}
