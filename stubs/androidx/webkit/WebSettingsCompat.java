// Stand-in for androidx.webkit.WebSettingsCompat: the dark-mode setters, handed on to the platform
// WebSettings where it has them (see WebViewFeature).
package androidx.webkit;

import android.webkit.WebSettings;

/**
 * Hands dark-mode settings to the platform WebSettings; unlike the library, setForceDarkStrategy
 * throws on every call.
 */
public class WebSettingsCompat {

    public static final int FORCE_DARK_OFF = 0;
    public static final int FORCE_DARK_ON = 2;
    public static final int DARK_STRATEGY_WEB_THEME_DARKENING_ONLY = 1;

    public static void setForceDark(WebSettings settings, int forceDarkMode) {
        if (!WebViewFeature.isFeatureSupported(WebViewFeature.FORCE_DARK))
            throw new UnsupportedOperationException("FORCE_DARK");
        settings.setForceDark(forceDarkMode);
    }

    public static void setForceDarkStrategy(WebSettings settings, int strategy) {
        throw new UnsupportedOperationException("FORCE_DARK_STRATEGY");
    }

    public static void setAlgorithmicDarkeningAllowed(WebSettings settings, boolean allow) {
        if (!WebViewFeature.isFeatureSupported(WebViewFeature.ALGORITHMIC_DARKENING))
            throw new UnsupportedOperationException("ALGORITHMIC_DARKENING");
        settings.setAlgorithmicDarkeningAllowed(allow);
    }
}
