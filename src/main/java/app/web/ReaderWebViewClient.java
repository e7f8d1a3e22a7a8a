/*
 * Decides, for a ReaderWebView, which navigations stay in the view and which go to other apps,
 * serves requests through the app's offlineStore, and reports main-frame load errors to the app's
 * retry logic. ReaderWebView sets its host whenever an http URL is loaded. The bifocal flag picks
 * the "bifocal" or "client" label, the event type posted for handled links, and which web view is
 * rebuilt after a renderer crash. attach supplies the activity and view used for SSL dialogs and
 * that rebuild.
 */
package app.web;

import app.bridge.DeviceInfo;
import app.bridge.AppLog;
import app.bridge.ErrorInfo;
import app.webbridge.BifocalEvent;
import app.webbridge.ClientEvent;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.text.TextUtils;
import android.view.View;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.brivavan.mobile.android.nautilus.NautilusApp;
import com.brivavan.mobile.android.nautilus.ui.Activity_Main;

import java.util.Locale;

import org.json.JSONObject;
import org.greenrobot.eventbus.EventBus;

public class ReaderWebViewClient extends WebViewClient {
    private NautilusApp app;
    protected boolean bifocal;
    /**
     * Null until the first http load; while it is null, every URL counts as internal.
     */
    protected String host;
    /**
     * May be null, both before attach and after ReaderWebView.detach.
     */
    private Activity hostActivity;
    private View hostView = null;

    public ReaderWebViewClient(NautilusApp app) {
        this.app = app;
    }

    /**
     * Returns true when the URL was handed to another app, so the WebView must not load it, and
     * false for empty and internal URLs.
     */
    private boolean handleExternalUrl(String url) {
        if (!TextUtils.isEmpty(url)) {
            // Lowercased with Locale.US, so the prefix tests match whatever the device locale and
            // the URL's letter case.
            String lowerUrl = url.toLowerCase(Locale.US);
            boolean isMailto = lowerUrl.startsWith("mailto:");
            boolean isTel = lowerUrl.startsWith("tel:");
            // Both substrings must appear in the lowercased URL; the result only shapes the intent
            // once the URL is treated as external.
            boolean isPdf = lowerUrl.contains("contentreserve") && lowerUrl.contains(".pdf?");
            if (isMailto || isTel || !this.isSameHost(url)) {
                this.logNavigation(url);
                Intent intent = new Intent(Intent.ACTION_VIEW);
                // Unless DeviceInfo.isAmazonDevice() is true, a PDF link gets type text/html so it
                // resolves to apps that open web pages; otherwise only the data URI is set.
                if (isPdf && !DeviceInfo.isAmazonDevice()) {
                    intent.setDataAndType(Uri.parse(url), "text/html");
                } else {
                    intent.setData(Uri.parse(url));
                }

                // FLAG_ACTIVITY_NEW_TASK is needed because the activity is started from
                // the application context.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                try {
                    this.app.startActivity(intent);
                } catch (Throwable e) {
                    AppLog.logError(7011, e);
                }

                // True even when startActivity threw, so a link that no app can open is still not
                // loaded here.
                return true;
            }
        }

        return false;
    }

    // A URL counts as internal when no host is set yet, when it is about:blank or a file URL, or when its host matches.
    private boolean isSameHost(String url) {
        // Any exception, including a URL whose parsed host is null, leaves the default of
        // internal; hosts compare case-insensitively, so with host a.b, a URL on A.B is internal
        // and one on c.a.b is external.
        boolean sameHost = true;

        try {
            String urlHost = Uri.parse(url).getHost();
            if (this.host != null && !url.equalsIgnoreCase("about:blank") && !url.startsWith("file:") && !urlHost.equalsIgnoreCase(this.host)) {
                sameHost = false;
            }
        } catch (Throwable e) {
        }

        return sameHost;
    }

    /**
     * Posts the handled URL to the default EventBus as a BifocalEvent or a ClientEvent by the same
     * flag; a failure to build or post the event is ignored.
     */
    private void logNavigation(String url) {
        try {
            JSONObject event = new JSONObject();
            event.accumulate("name", "nav:url:handled");
            event.accumulate("dest", this.bifocal ? "bifocal" : "client");
            event.accumulate("url", url);
            EventBus.getDefault().post(this.bifocal ? new BifocalEvent(event) : new ClientEvent(event));
        } catch (Throwable e) {
        }

    }

    /**
     * Passing nulls clears both references, as ReaderWebView.detach does.
     */
    public void attach(Activity activity, View view) {
        this.hostActivity = activity;
        this.hostView = view;
    }

    /**
     * These overrides only call the default implementations.
     */
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
    }

    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        super.onPageStarted(view, url, favicon);
    }

    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        super.onReceivedError(view, errorCode, description, failingUrl);
    }

    public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse response) {
        // Only main-frame failures go to retryOnLoadError; subresource errors just reach the
        // default handling.
        if (request.isForMainFrame()) {
            String message = String.format("%s webview onReceivedHttpError: %s", this.bifocal ? "bifocal" : "client", response.getReasonPhrase());
            ErrorInfo errorInfo = new ErrorInfo(message, response.getStatusCode(), null);
            this.app.retryOnLoadError(this.bifocal ? "bifocal" : "client", view, errorInfo, request.getUrl().toString());
        }

        super.onReceivedHttpError(view, request, response);
    }

    public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
        // A dialog is shown only while an attached activity is not finishing; otherwise the
        // default handling applies, which cancels the load.
        if (this.hostActivity != null && !this.hostActivity.isFinishing()) {
            this.app.showSslErrorDialog(this.hostActivity, view, handler, error);
        } else {
            super.onReceivedSslError(view, handler, error);
        }

    }

    /**
     * Returning true reports the crashed renderer as handled, so the app process is not killed; it
     * does so even when rebuilding the view threw.
     */
    public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
        try {
            if (this.bifocal) {
                this.app.createBackgroundWebView(this.hostActivity, this.hostView, true);
            } else {
                this.app.createMainWebView(this.hostActivity, this.hostView, true);
            }

            // hostActivity is cast to Activity_Main; any other activity type throws here, and the
            // catch logs it.
            if (this.hostActivity != null) {
                ((Activity_Main)this.hostActivity).setBifocalActive(this.bifocal);
            }
        } catch (Throwable e) {
            AppLog.logError(7005, e);
        }

        return true;
    }

    /**
     * The string overload asks the offline store with the bifocal flag; a null result lets the
     * WebView load the URL normally.
     */
    public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
        return this.app.offlineStore.getCachedResponse(url, this.bifocal);
    }

    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        // Internal URLs return false so the WebView loads them itself, after its cache is cleared
        // with disk files included.
        boolean handled = this.handleExternalUrl(url);
        if (!handled) {
            view.clearCache(true);
        }

        return handled;
    }

    public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
        if (request.isForMainFrame()) {
            String message = String.format("%s webview onReceivedError: %s", this.bifocal ? "bifocal" : "client", error.getDescription());
            ErrorInfo errorInfo = new ErrorInfo(message, error.getErrorCode(), null);
            this.app.retryOnLoadError(this.bifocal ? "bifocal" : "client", view, errorInfo, request.getUrl().toString());
        }

        super.onReceivedError(view, request, error);
    }

    /**
     * The request overload goes to interceptRequest without the bifocal flag, so the overload the
     * WebView calls decides which lookup is used.
     */
    public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
        return this.app.offlineStore.interceptRequest(request);
    }

    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        boolean handled = this.handleExternalUrl(request.getUrl().toString());
        if (!handled) {
            view.clearCache(true);
        }

        return handled;
    }
}
