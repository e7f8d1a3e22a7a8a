// Stand-in for media3's androidx.media3.common.MediaItem: media id, local configuration (uri), media
// metadata and request metadata, with its Builder.
package androidx.media3.common;

import android.net.Uri;
import android.os.Bundle;

public final class MediaItem {
    public final String mediaId;
    // null without a uri
    public final LocalConfiguration localConfiguration;
    // never null
    public final MediaMetadata mediaMetadata;
    // never null
    public final RequestMetadata requestMetadata;

    MediaItem(String mediaId, LocalConfiguration localConfiguration, MediaMetadata mediaMetadata,
            RequestMetadata requestMetadata) {
        this.mediaId = mediaId;
        this.localConfiguration = localConfiguration;
        this.mediaMetadata = mediaMetadata;
        this.requestMetadata = requestMetadata;
    }

    /**
     * The uri to play.
     */
    public static final class LocalConfiguration {
        public final Uri uri;

        LocalConfiguration(Uri uri) { this.uri = uri; }
    }

    /**
     * Extras a controller sent with the item.
     */
    public static final class RequestMetadata {
        public final Bundle extras;

        RequestMetadata(Bundle extras) { this.extras = extras; }
    }

    public static final class Builder {
        private String mediaId = "";
        private Uri uri;
        private MediaMetadata mediaMetadata;

        public Builder setMediaId(String mediaId) { this.mediaId = mediaId; return this; }

        public Builder setMediaMetadata(MediaMetadata mediaMetadata) { this.mediaMetadata = mediaMetadata; return this; }

        public Builder setUri(Uri uri) { this.uri = uri; return this; }

        public MediaItem build() {
            return new MediaItem(mediaId,
                    uri != null ? new LocalConfiguration(uri) : null,
                    mediaMetadata != null ? mediaMetadata : new MediaMetadata.Builder().build(),
                    new RequestMetadata(null));
        }
    }
}
