/*
 * Fragment that places one of the app's shared WebViews in its layout: a background "bifocal" view
 * when hosted in the fragBifocal container, otherwise the main client view. The kind is fixed in
 * onCreateView from the container id. reportVisibility tells the matching web side whether it is
 * in the foreground, using BifocalEvent for bifocal and ClientEvent otherwise. The web view is
 * detached when the fragment's view goes away.
 */
package com.brivavan.mobile.android.nautilus.ui;

import app.webbridge.BifocalEvent;

import org.greenrobot.eventbus.EventBus;

import app.bridge.AppLog;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import app.web.ReaderWebView;

import app.webbridge.ClientEvent;

import com.brivavan.mobile.android.nautilus.NautilusApp;
import com.brivavan.mobile.android.nautilus.R;

import org.json.JSONObject;

public class Fragment_WebView extends Fragment {

	public Fragment_WebView() {
	}

	/**
	 * True when the view was recreated from saved state, which stops the start URL from replacing
	 * restored content.
	 */
	private boolean restoredFromState = false;
	private boolean bifocal = false;
	private View rootView;
	private ReaderWebView webView;
	private FrameLayout webContainer;
	private ProgressBar progressBar;

	@Override
	public void onPause() {
		super.onPause();
	}

	public String getCurrentUrl() {
		return (webView != null) ? webView.getUrl() : null;
	}

	/**
	 * Called from onCreateView after rootView is inflated. The container is emptied first so a
	 * repeated call does not stack web views.
	 */
	public void setupWebView(boolean isBifocal) {
		bifocal = isBifocal;
		progressBar = rootView.findViewById(R.id.progress_bar);
		webContainer = rootView.findViewById(R.id.web_container);
		webContainer.removeAllViews();
		
		NautilusApp app = NautilusApp.getInstance();
		FragmentActivity activity = getActivity();
		webView = bifocal ? app.createBackgroundWebView(activity,  progressBar,  false) : 
			app.createMainWebView(activity,  progressBar, false);
		webContainer.addView(webView);
		
		// Only the main view is given a start URL, and only when it has no page and nothing was
		// restored.
		if (!bifocal && webView.getUrl() == null && !restoredFromState) {
			webView.loadUrl(getString(R.string.startUrl));
		}
	}

	//use to load url explicitly
	public void loadUrl(String url) {
		if (webView != null) {
			webView.loadUrl(url);
		}
	}

	/**
	 * Builds names such as "client:view:background" or "bifocal:view:foreground"; all errors are
	 * swallowed.
	 */
	public void reportVisibility(boolean visible) {
		try{
			// report visibility state to the web UI
			String name = String.format("%s:view:%s", (bifocal) ? "bifocal" : "client", visible ? "foreground" : "background");				
			JSONObject eventData = new JSONObject();				
			eventData.accumulate("name", name);
			eventData.accumulate("dest", (bifocal) ? "bifocal" : "client");
			if (bifocal) {
				BifocalEvent reportMessage = new BifocalEvent(eventData);
				EventBus.getDefault().post(reportMessage);
			} else {
				ClientEvent reportMessage = new ClientEvent(eventData);
				EventBus.getDefault().post(reportMessage);
			}

			AppLog.log(0, 
					String.format("visibility change: %s, app visible: %s", name, NautilusApp.getInstance().inBackground));
		} catch (Throwable t) {}
	}

	public void openTroubleshooting() {
		if (webView != null) {
			NautilusApp app = NautilusApp.getInstance();
			app.loadHtmlAsset(webView,  "troubleshooting.html");
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// A bifocal view coming to the front is reported to the media service when it is bound.
		if (bifocal && NautilusApp.getInstance().mediaService != null) 
			NautilusApp.getInstance().mediaService.onBifocalViewActive();
	}

	@Override
	public void onStart() {
		super.onStart();
	}
	
	@Override
	public void onStop() {
		super.onStop();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		restoredFromState = (savedInstanceState != null);
		rootView = inflater.inflate(R.layout.view_webview, container, false);
		// The fragment's container id decides its role, so the same class serves both slots.
		setupWebView(getId() == R.id.fragBifocal);
		
		return rootView;
	}
	
	@Override
	public void onDestroyView() {
        // Detached before the base teardown; webView is non-null because onCreateView always
        // creates it.
        webView.detach();
		super.onDestroyView();
	}
}
