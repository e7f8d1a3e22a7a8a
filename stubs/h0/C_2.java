// Stand-in for the minified media3 MediaSource (h0.C_2) and its Factory (a_2). A source carries the
// item it plays, its window's default start position and duration, and opens its data to prepare.
package h0;

import T.y_2;

import java.io.IOException;

public interface C_2 {
    // C.TIME_UNSET
    long TIME_UNSET = Long.MIN_VALUE + 1;

    y_2 getMediaItem();

    // the window's default position, where playback starts
    long getDefaultPositionMs();

    // the window's duration, or TIME_UNSET
    long getDurationMs();

    // loads the source; throws when its data cannot be read
    void prepareSource() throws IOException;

    interface a_2 {
        // createMediaSource
        C_2 c(y_2 mediaItem);

        // setDrmSessionManagerProvider
        a_2 e(d0.w_2 drmSessionManagerProvider);

        // setLoadErrorHandlingPolicy
        a_2 d(k0.i_2 loadErrorHandlingPolicy);
    }
}
