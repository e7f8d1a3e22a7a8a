// Stand-in for the minified media3 MediaMetadata (androidx.media3.common.b_2): title, subtitle,
// artwork uri and extras, with its builder (b_3).
package androidx.media3.common;

import android.net.Uri;
import android.os.Bundle;

public final class b_2 {
    public final CharSequence title;
    public final CharSequence subtitle;
    public final Uri artworkUri;
    // extras
    public final Bundle I;

    b_2(CharSequence title, CharSequence subtitle, Uri artworkUri, Bundle extras) {
        this.title = title;
        this.subtitle = subtitle;
        this.artworkUri = artworkUri;
        this.I = extras;
    }

    public static final class b_3 {
        private CharSequence title;
        private CharSequence subtitle;
        private Uri artworkUri;
        private Bundle extras;

        // setTitle
        public b_3 o0(CharSequence title) { this.title = title; return this; }

        // setSubtitle
        public b_3 n0(CharSequence subtitle) { this.subtitle = subtitle; return this; }

        // setExtras
        public b_3 Z(Bundle extras) { this.extras = extras; return this; }

        // setArtworkUri
        public b_3 R(Uri artworkUri) { this.artworkUri = artworkUri; return this; }

        // build
        public b_2 I() { return new b_2(title, subtitle, artworkUri, extras); }
    }
}
