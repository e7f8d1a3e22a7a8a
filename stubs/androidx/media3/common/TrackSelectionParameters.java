// Stand-in for media3's androidx.media3.common.TrackSelectionParameters: only the audio offload
// preferences the app reads and changes.
package androidx.media3.common;

public final class TrackSelectionParameters {
    public final AudioOffloadPreferences audioOffloadPreferences;

    /**
     * Here anyone can build parameters from bare offload preferences, null included. Media3 builds
     * them only through its Builder, which starts from non-null disabled offload preferences.
     */
    public TrackSelectionParameters(AudioOffloadPreferences audioOffloadPreferences) {
        this.audioOffloadPreferences = audioOffloadPreferences;
    }

    public Builder buildUpon() { return new Builder(audioOffloadPreferences); }

    public static final class Builder {
        private AudioOffloadPreferences audioOffloadPreferences;

        Builder(AudioOffloadPreferences audioOffloadPreferences) {
            this.audioOffloadPreferences = audioOffloadPreferences;
        }

        public Builder setAudioOffloadPreferences(AudioOffloadPreferences audioOffloadPreferences) {
            this.audioOffloadPreferences = audioOffloadPreferences;
            return this;
        }

        public TrackSelectionParameters build() { return new TrackSelectionParameters(audioOffloadPreferences); }
    }

    public static final class AudioOffloadPreferences {
        public static final int AUDIO_OFFLOAD_MODE_DISABLED = 0;
        public static final int AUDIO_OFFLOAD_MODE_ENABLED = 1;

        public final int audioOffloadMode;
        public final boolean isGaplessSupportRequired;

        AudioOffloadPreferences(int mode, boolean supportRequired) {
            this.audioOffloadMode = mode;
            this.isGaplessSupportRequired = supportRequired;
        }

        public static final class Builder {
            private int mode = AUDIO_OFFLOAD_MODE_DISABLED;
            private boolean supportRequired = false;

            public Builder setAudioOffloadMode(int mode) { this.mode = mode; return this; }

            public Builder setIsGaplessSupportRequired(boolean required) { this.supportRequired = required; return this; }

            public AudioOffloadPreferences build() {
                return new AudioOffloadPreferences(mode, supportRequired);
            }
        }
    }
}
