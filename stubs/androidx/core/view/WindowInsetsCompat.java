// Stand-in for androidx.core.view.WindowInsetsCompat; only its Type is used: systemBars (status, navigation
// and caption bars) and c, the status and navigation bars, as bit masks that WindowInsetsControllerCompat reads.
package androidx.core.view;

public class WindowInsetsCompat {

    private WindowInsetsCompat() {
    }

    public static class Type {

        static final int STATUS_BARS = 1, NAVIGATION_BARS = 2, CAPTION_BAR = 4;

        private Type() {
        }

        public static int systemBars() {
            return STATUS_BARS | NAVIGATION_BARS | CAPTION_BAR;
        }

        public static int c() {
            return STATUS_BARS | NAVIGATION_BARS;
        }
    }
}
