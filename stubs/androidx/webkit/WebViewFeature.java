// Stand-in for androidx.webkit.WebViewFeature: a feature counts as supported when the platform WebSettings
// of this release has the setter for it (FORCE_DARK from API 29, ALGORITHMIC_DARKENING from API 33; the
// platform has no FORCE_DARK_STRATEGY).
package androidx.webkit;

import android.os.Build;

public class WebViewFeature {

    public static final String FORCE_DARK = "FORCE_DARK";
    public static final String FORCE_DARK_STRATEGY = "FORCE_DARK_STRATEGY";
    public static final String ALGORITHMIC_DARKENING = "ALGORITHMIC_DARKENING";

    public static boolean isFeatureSupported(String feature) {
        switch (feature) {
            case FORCE_DARK:
                return Build.VERSION.SDK_INT >= 29;
            case ALGORITHMIC_DARKENING:
                return Build.VERSION.SDK_INT >= 33;
            default:
                return false;
        }
    }
}
