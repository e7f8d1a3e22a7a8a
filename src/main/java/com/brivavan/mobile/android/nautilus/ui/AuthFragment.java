/*
 * Hosts a WebView that shows sign-in pages in a modal view, driven by the web client through
 * EventBus ClientEvents. showContent sets the labels, arms a one-time "auth:view:ready" report and
 * loads the URL. Every main-frame navigation re-decides whether the page may use the "BRIDGE"
 * JavaScript interface. Cancel taps and back presses with no history left post
 * "authentication:cancelled". Setting clearRequested and then hiding the fragment unloads the page
 * and clears its history.
 */
package com.brivavan.mobile.android.nautilus.ui;

import app.webbridge.ClientEvent;

import app.bridge.ErrorInfo;

import org.greenrobot.eventbus.EventBus;

import android.app.Activity;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.brivavan.mobile.android.nautilus.NautilusApp;
import com.brivavan.mobile.android.nautilus.R;

import org.json.JSONObject;

//displays web pages in a modal auth view

public class AuthFragment extends Fragment {

    /**
     * Not read or written in the code shown.
     */
    protected boolean active;
    /**
     * Set from outside; consumed by onHiddenChanged and cleared by onPageFinished once about:blank
     * is loaded.
     */
    protected boolean clearRequested;
    private NautilusApp app;
    private WebView webView;
    private TextView titleView;
    private TextView cancelView;
    private String titleText;
    private String cancelText;
    /**
     * True from showContent until the first qualifying page finishes.
     */
    private boolean pendingReady;

    private WebViewClient webViewClient = new WebViewClient() {
	@Override
	public void onPageFinished(WebView view, String url) {
	    // Local file pages and about:blank do not count as the sign-in page being ready.
	    if (pendingReady && webView.getUrl() != null && 
		!webView.getUrl().startsWith("file:") && !url.equalsIgnoreCase("about:blank")) {
	        reportReady();
	    }
	    if (clearRequested && url.equalsIgnoreCase("about:blank")) {
	        view.clearHistory();
	        clearRequested = false;
	    }
	    super.onPageFinished(view, url);
	}

	@Override
	public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
	    // Returning false lets the WebView load the URL itself; only the bridge exposure changes.
	    if (request.isForMainFrame()) exposeBridgeTo(request.getUrl().toString());
	    return false;
	}

	@Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);
        }

        @Override
        public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
            String source = "auth";
	    String message = String.format("%s webview onReceivedHttpError: %s", source, errorResponse.getReasonPhrase()); 
	    ErrorInfo errorInfo = new ErrorInfo(message, errorResponse.getStatusCode(), null);
            // Both HTTP and network errors go through the app's shared retry handling, tagged
            // "auth".
            app.retryOnLoadError(source, view, errorInfo, request.getUrl().toString());
            super.onReceivedHttpError(view, request, errorResponse);
        }

        @Override
        public void onReceivedSslError(WebView view, final SslErrorHandler handler, final SslError error) {
            // The dialog needs a live activity; without one the base class handles the error.
            if (getActivity() != null && !getActivity().isFinishing()) {
                app.showSslErrorDialog(getActivity(), view, handler, error);
            } else {
                super.onReceivedSslError(view, handler, error);
            }
        }

        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            String source = "auth";
	    String message = String.format("%s webview onReceivedError: %s", source, error.getDescription());
	    ErrorInfo errorInfo = new ErrorInfo(message, error.getErrorCode(), null);
            app.retryOnLoadError(source, view, errorInfo, request.getUrl().toString());
            super.onReceivedError(view, request, error);
        }
    };

    private void configureWebView(Activity activity) {
	webView.setWebViewClient(webViewClient);
        WebView.setWebContentsDebuggingEnabled(NautilusApp.isLoggingEnabled());
        webView.addJavascriptInterface(NautilusApp.getInstance().clientBridge, "BRIDGE");
        WebSettings webSettings = webView.getSettings();	
	webSettings.setSupportZoom(true);
        webSettings.setBuiltInZoomControls(true);
	webSettings.setJavaScriptEnabled(true);
    }


    // only pages on the client's own host get the bridge; a change takes effect with the next page load
    private void exposeBridgeTo(String url) {
	String host = Uri.parse(url).getHost();
	// Example: with a shell URL on the same host as the page, case ignored, the bridge stays; any
	// other host, or a URL with no host, loses it.
	if (host != null && host.equalsIgnoreCase(Uri.parse(app.getString(R.string.shell_url)).getHost())) {
	    webView.addJavascriptInterface(app.clientBridge, "BRIDGE");
	} else {
	    webView.removeJavascriptInterface("BRIDGE");
	}
    }

    // in auth mode without an auth view (after recreation), asks the client to send auth:view:open again
    public static void requestAuthView() {
	try {
		JSONObject eventData = new JSONObject();
		eventData.accumulate("name", "auth:view:request");
		eventData.accumulate("dest", "client");
		EventBus.getDefault().post(new ClientEvent(eventData));
	} catch (Throwable ignore) { }
    }

    /**
     * Used both by the cancel label and by a back press with no history left; JSON errors are
     * ignored and nothing is posted.
     */
    public static void notifyCancelled() { 
	try {
		JSONObject eventData = new JSONObject();
		eventData.accumulate("name", "authentication:cancelled");	
		eventData.accumulate("dest", "client");
		EventBus.getDefault().post(new ClientEvent(eventData));
	} catch (Throwable ignore) { }
    }

    private void reportReady() {
	try {
		JSONObject eventData = new JSONObject();
		eventData.accumulate("name", "auth:view:ready");	
		eventData.accumulate("dest", "client");
		eventData.accumulate("url", webView.getUrl());
		EventBus.getDefault().post(new ClientEvent(eventData));
	} catch (Throwable ignore) { }
	// Cleared even if posting failed, so ready is attempted at most once per showContent call.
	pendingReady = false;
    }

    public AuthFragment() {
    	app = NautilusApp.getInstance();
    }
	
    public void handleBackPressed() {
        // Back first walks the sign-in page history; only at its start does it count as a cancel.
        if (webView != null && webView.canGoBack()) {
            webView.goBack();
        } else {
            notifyCancelled();
        }
    }

    /**
     * Must be called after onCreateView, since webView is used without a null check. The labels
     * are also stored so a later view creation can apply them.
     */
    public void showContent(Activity activity, JSONObject options) {
    	if (options == null)
    		return;
    	
    	titleText = options.optString("text-title");
    	cancelText = options.optString("text-cancel");
	if (titleView != null) titleView.setText(titleText);
	if (cancelView != null) cancelView.setText(cancelText);
	pendingReady = true;
	// The bridge is decided before loading, because exposeBridgeTo only affects the next page
	// load.
	exposeBridgeTo(options.optString("url"));
    	webView.loadUrl(options.optString("url"));
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
	// The WebView's history goes into the same bundle as the fragment state; failures are ignored.
	try { if (webView != null) webView.saveState(outState); } catch (Throwable ignore) { }
	super.onSaveInstanceState(outState);
    }
	
    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
	// Restoring is wrapped so a missing or unusable bundle just leaves the page unloaded.
	try { if (webView != null) webView.restoreState(savedInstanceState); } catch (Throwable ignore) { }
    }

    // instantiates login ui
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    	View rootView = inflater.inflate(R.layout.auth_fragment_window, container, false);
	// get views from layout
	webView = rootView.findViewById(R.id.google_auth_view);
	configureWebView(null);
	titleView = rootView.findViewById(R.id.auth_title);
	// Texts set by an earlier showContent win; otherwise the string resources are used.
	titleView.setText((titleText != null) ? titleText : getString(R.string.authTitle));
	cancelView = rootView.findViewById(R.id.auth_cancel);
	cancelView.setText((cancelText != null) ? cancelText : getString(R.string.authCancel));
	cancelView.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { notifyCancelled(); } });
    	return rootView;
    }

    public void onDestroyView() {
        super.onDestroyView();
    }

    // once hidden after a clear request, unloads the page; its history is cleared when about:blank has loaded
    @Override
    public void onHiddenChanged(boolean hidden) {
	super.onHiddenChanged(hidden);
	// This runs only when both the hide and a clear request are present; showing the fragment
	// again does nothing here.
	if (hidden && clearRequested && webView != null) webView.loadUrl("about:blank");
    }
}
