// Stand-in for androidx.core.view.WindowInsetsCompat; only its Type (m_2) is used: b = systemBars (status, navigation
// and caption bars), c = the status and navigation bars, as bit masks that WindowInsetsControllerCompat reads.
package androidx.core.view;

public class l0_2 {

    private l0_2() {
    }

    public static class m_2 {

        static final int STATUS_BARS = 1, NAVIGATION_BARS = 2, CAPTION_BAR = 4;

        private m_2() {
        }

        public static int b() {
            return STATUS_BARS | NAVIGATION_BARS | CAPTION_BAR;
        }

        public static int c() {
            return STATUS_BARS | NAVIGATION_BARS;
        }
    }
}
