// Stand-in for media3's androidx.media3.common.MediaMetadata: title, subtitle, artwork uri and
// extras, with its Builder.
package androidx.media3.common;

import android.net.Uri;
import android.os.Bundle;

/**
 * This stub has no equals, so two instances with the same title, subtitle and artwork uri are
 * never equal. Media3's MediaMetadata compares these fields by value.
 */
public final class MediaMetadata {
    public final CharSequence title;
    public final CharSequence subtitle;
    public final Uri artworkUri;
    public final Bundle extras;

    MediaMetadata(CharSequence title, CharSequence subtitle, Uri artworkUri, Bundle extras) {
        this.title = title;
        this.subtitle = subtitle;
        this.artworkUri = artworkUri;
        this.extras = extras;
    }

    public static final class Builder {
        private CharSequence title;
        private CharSequence subtitle;
        private Uri artworkUri;
        private Bundle extras;

        public Builder setTitle(CharSequence title) { this.title = title; return this; }

        public Builder setSubtitle(CharSequence subtitle) { this.subtitle = subtitle; return this; }

        public Builder setExtras(Bundle extras) { this.extras = extras; return this; }

        public Builder setArtworkUri(Uri artworkUri) { this.artworkUri = artworkUri; return this; }

        public MediaMetadata build() { return new MediaMetadata(title, subtitle, artworkUri, extras); }
    }
}
