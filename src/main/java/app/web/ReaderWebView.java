/*
 * Builds the app's web view. The constructor wraps the context in a theme, accepts third-party
 * cookies, installs a ReaderWebViewClient carrying the bifocal flag, and adds a chrome client that
 * forwards console errors to AppLog. It then applies settings and dark mode and exposes the app's
 * clientBridge to page scripts as BRIDGE. Both loadUrl overloads clear the cache and record the
 * URL's host in the view client before loading, and that client compares links against this host.
 * setHostActivity and detach hand the client an activity and view, or clear them again.
 */
package app.web;

import app.bridge.AppLog;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.view.ViewManager;
import android.view.ViewParent;
import android.webkit.ConsoleMessage;
import android.webkit.CookieManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewRenderProcess;
import android.webkit.WebViewRenderProcessClient;

import androidx.webkit.WebSettingsCompat;
import androidx.webkit.WebViewFeature;

import com.brivavan.mobile.android.nautilus.NautilusApp;

import java.util.Map;

public class ReaderWebView extends WebView {
    /**
     * Empty until configureSettings runs in the constructor, then the extended string that
     * getUserAgent returns.
     */
    private String userAgent = "";
    private WebChromeClient chromeClient = new WebChromeClient() {
        public boolean onConsoleMessage(ConsoleMessage message) {
            ReaderWebView.this.logConsoleError(message);
            // Returns the default result, so logging errors does not change how the console
            // message is handled.
            return super.onConsoleMessage(message);
        }
    };
    private NautilusApp app = NautilusApp.getInstance();
    private ReaderWebViewClient viewClient = new ReaderWebViewClient(NautilusApp.getInstance());

    public ReaderWebView(Context context, boolean bifocal) {
        // The wrapped context, built from a fixed theme resource id, is what super receives, so
        // the view is created under that theme.
        super(new ContextThemeWrapper(context, 2131755013));
        this.viewClient.bifocal = bifocal;
        CookieManager.getInstance().setAcceptThirdPartyCookies(this, true);
        this.setWebViewClient(this.viewClient);
        this.setWebChromeClient(this.chromeClient);
        this.configureSettings();
        this.setupRenderProcessClient();
        // This call is static, so the logging flag turns remote debugging on or off for every
        // WebView in the process.
        setWebContentsDebuggingEnabled(NautilusApp.isLoggingEnabled());
        this.addJavascriptInterface(this.app.clientBridge, "BRIDGE");
        // Only the non-bifocal view logs the user agent, which already carries the suffix from
        // configureSettings at this point.
        if (!bifocal) {
            AppLog.log(2, this.getSettings().getUserAgentString());
        }

    }

    private void logConsoleError(ConsoleMessage message) {
        if (message.messageLevel() == ConsoleMessage.MessageLevel.ERROR) {
            AppLog.logConsoleMessage(message);
        }

    }

    private void configureSettings() {
        WebSettings settings = this.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setTextZoom(100);
        this.applyDarkMode();
        this.userAgent = settings.getUserAgentString();
        String versionName = "1.0.0";

        try {
            // If the package lookup throws, the version stays 1.0.0.
            versionName = this.app.getPackageManager().getPackageInfo(this.app.getPackageName(), 0).versionName;
        } catch (Throwable e) {
        }

        // Appends a bracketed suffix to the default agent: with versionName 2.3 it reads as the
        // default string followed by " (a; b; Android; 2.3; c)", where a, b and c are the three
        // string resources.
        this.userAgent = String.format("%s (%s; %s; Android; %s; %s)", this.userAgent, this.app.getString(2131689650), this.app.getString(2131689658), versionName, this.app.getString(2131689630));
        settings.setUserAgentString(this.userAgent);
    }

    private void setupRenderProcessClient() {
        // Greater than P means API 29 or later, where WebViewRenderProcessClient exists; older
        // versions get no renderer responsiveness logging.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.P) {
            this.setWebViewRenderProcessClient(new WebViewRenderProcessClient() {
                public void onRenderProcessResponsive(WebView view, WebViewRenderProcess process) {
                    AppLog.log(7002, "onRenderProcessResponsive");
                }

                public void onRenderProcessUnresponsive(WebView view, WebViewRenderProcess process) {
                    AppLog.log(7001, String.format("onRenderProcessUnresponsive: %s", view.getUrl()));
                }
            });
        }

    }

    /**
     * Only URLs starting with http change the host; file:, about:blank and a null URL (whose
     * exception is swallowed) keep the previous host.
     */
    private void updateHost(String url) {
        try {
            if (url.startsWith("http")) {
                this.viewClient.host = Uri.parse(url).getHost();
            }
        } catch (Throwable e) {
        }

    }

    /**
     * Reads the configuration on every call, so calling it again applies whatever night mode is
     * current then.
     */
    public void applyDarkMode() {
        try {
            // Masking uiMode leaves only the night bits, which equal UI_MODE_NIGHT_YES when the
            // system is in night mode.
            int nightMode = this.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
            boolean darkMode = false;
            if (nightMode == Configuration.UI_MODE_NIGHT_YES) {
                darkMode = true;
            }

            // Each feature is checked on its own, since an installed WebView may support any
            // subset of them; any exception skips the remaining steps.
            if (WebViewFeature.isFeatureSupported(WebViewFeature.FORCE_DARK)) {
                byte forceDark;
                if (darkMode) {
                    forceDark = WebSettingsCompat.FORCE_DARK_ON;
                } else {
                    forceDark = WebSettingsCompat.FORCE_DARK_OFF;
                }

                WebSettingsCompat.setForceDark(this.getSettings(), forceDark);
            }

            if (WebViewFeature.isFeatureSupported(WebViewFeature.FORCE_DARK_STRATEGY)) {
                // Web-theme darkening only, so pages without a dark theme are not recoloured.
                WebSettingsCompat.setForceDarkStrategy(this.getSettings(), WebSettingsCompat.DARK_STRATEGY_WEB_THEME_DARKENING_ONLY);
            }

            if (WebViewFeature.isFeatureSupported(WebViewFeature.ALGORITHMIC_DARKENING)) {
                WebSettingsCompat.setAlgorithmicDarkeningAllowed(this.getSettings(), darkMode);
            }
        } catch (Throwable e) {
        }

    }

    public void detach() {
        try {
            ViewParent parent = this.getParent();
            // Without a ViewManager parent, the method returns early and the client keeps its
            // activity and view.
            if (parent == null || !(parent instanceof ViewManager)) {
                return;
            }

            ((ViewManager)parent).removeView(this);
            // Cleared only after removal succeeds, so the client no longer holds the old activity
            // and view.
            this.viewClient.attach(null, null);
        } catch (Throwable e) {
            AppLog.logError(7008, e);
        }

    }

    public String getUserAgent() {
        return this.userAgent;
    }

    public void loadUrl(String url, Map additionalHeaders) {
        // Clearing with true also removes disk files, so each load fetches fresh content apart
        // from what the view client serves from the offline store.
        this.clearCache(true);
        this.updateHost(url);
        super.loadUrl(url, additionalHeaders);
    }

    public void loadUrl(String url) {
        this.clearCache(true);
        this.updateHost(url);
        super.loadUrl(url);
    }

    public void setHostActivity(Activity activity, View view) {
        if (this.viewClient != null) {
            this.viewClient.attach(activity, view);
        }

    }
}
