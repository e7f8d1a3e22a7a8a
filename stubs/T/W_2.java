// Stand-in for the minified media3 TrackSelectionParameters (T.W_2): only the audio offload
// preferences (b_2) the app reads and changes.
package T;

public final class W_2 {
    // audioOffloadPreferences
    public final b_2 s;

    public W_2(b_2 audioOffloadPreferences) { this.s = audioOffloadPreferences; }

    // buildUpon
    public c_2 F() { return new c_2(s); }

    public static final class c_2 {
        private b_2 audioOffloadPreferences;

        c_2(b_2 audioOffloadPreferences) { this.audioOffloadPreferences = audioOffloadPreferences; }

        // setAudioOffloadPreferences
        public c_2 J(b_2 audioOffloadPreferences) { this.audioOffloadPreferences = audioOffloadPreferences; return this; }

        // build
        public W_2 D() { return new W_2(audioOffloadPreferences); }
    }

    /**
     * AudioOffloadPreferences: mode 0 disabled, 1 enabled.
     */
    public static final class b_2 {
        // audioOffloadMode
        public final int a;
        // isGaplessSupportRequired
        public final boolean b;

        b_2(int mode, boolean supportRequired) {
            this.a = mode;
            this.b = supportRequired;
        }

        public static final class a_2 {
            private int mode = 0;
            private boolean supportRequired = false;

            // setAudioOffloadMode
            public a_2 e(int mode) { this.mode = mode; return this; }

            // setIsGaplessSupportRequired
            public a_2 g(boolean required) { this.supportRequired = required; return this; }

            // build
            public b_2 d() { return new b_2(mode, supportRequired); }
        }
    }
}
