// Stand-in for the minified media3 MediaItem (T.y_2): media id, local configuration (uri), media
// metadata and request metadata, with its builder (c_2).
package T;

import android.net.Uri;
import android.os.Bundle;

import androidx.media3.common.b_2;

public final class y_2 {
    // mediaId
    public final String a;
    // localConfiguration; null without a uri
    public final h_2 b;
    // mediaMetadata, never null
    public final b_2 e;
    // requestMetadata, never null
    public final i_2 h;

    y_2(String mediaId, h_2 localConfiguration, b_2 mediaMetadata, i_2 requestMetadata) {
        this.a = mediaId;
        this.b = localConfiguration;
        this.e = mediaMetadata;
        this.h = requestMetadata;
    }

    /**
     * LocalConfiguration: the uri to play.
     */
    public static final class h_2 {
        // uri
        public final Uri a;

        h_2(Uri uri) { this.a = uri; }
    }

    /**
     * RequestMetadata: extras a controller sent with the item.
     */
    public static final class i_2 {
        // extras
        public final Bundle c;

        i_2(Bundle extras) { this.c = extras; }
    }

    public static final class c_2 {
        private String mediaId = "";
        private Uri uri;
        private b_2 mediaMetadata;

        public c_2 setMediaId(String mediaId) { this.mediaId = mediaId; return this; }

        // setMediaMetadata
        public c_2 d(b_2 mediaMetadata) { this.mediaMetadata = mediaMetadata; return this; }

        // setUri
        public c_2 h(Uri uri) { this.uri = uri; return this; }

        // build
        public y_2 a() {
            return new y_2(mediaId,
                    uri != null ? new h_2(uri) : null,
                    mediaMetadata != null ? mediaMetadata : new b_2.b_3().I(),
                    new i_2(null));
        }
    }
}
