// Stand-in for media3's androidx.media3.common.MimeTypes: the track type of a MIME type.
package androidx.media3.common;

import java.util.Arrays;
import java.util.List;

public final class MimeTypes {
    private MimeTypes() {}

    public static final String APPLICATION_MEDIA3_CUES = "application/x-media3-cues";

    /** application/ MIME types that carry text (subtitles, captions, cues). */
    private static final List<String> TEXT_APPLICATION_TYPES = Arrays.asList(
            "application/cea-608", "application/cea-708", "application/x-mp4-cea-608",
            "application/x-subrip", "application/ttml+xml", "application/x-quicktime-tx3g",
            "application/x-mp4-vtt", "application/x-rawcc", "application/vobsub",
            "application/pgs", "application/dvbsubs", APPLICATION_MEDIA3_CUES);

    /** The track type: 1 audio, 2 video, 3 text, 4 image, -1 unknown. */
    public static int getTrackType(String mimeType) {
        if (mimeType == null || mimeType.isEmpty()) {
            return -1;
        }
        int slash = mimeType.indexOf('/');
        String topLevelType = slash == -1 ? mimeType : mimeType.substring(0, slash);
        if (topLevelType.equals("audio")) {
            return 1;
        } else if (topLevelType.equals("video")) {
            return 2;
        } else if (topLevelType.equals("text") || TEXT_APPLICATION_TYPES.contains(mimeType)) {
            return C.TRACK_TYPE_TEXT;
        } else if (topLevelType.equals("image")) {
            return 4;
        }
        return -1;
    }
}
