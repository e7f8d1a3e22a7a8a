/*
 * Hosts the main screen: a client web view and a bifocal web view declared in the layout, plus an
 * auth fragment added only when requested, with the client bridge's mode deciding which one shows.
 * Commands posted on EventBus as BridgeEvent are moved to the UI thread and routed by their "name"
 * field. The handlers switch the visible container, tint or hide the system bars, show a date
 * picker, ask for location or notification permission, open OAuth tabs or run passkey flows.
 * Replies go back as ClientEvent or BifocalEvent posts or as bridge messages. Screen areas in dp
 * are pushed as platform traits after creation, on resume, on configuration changes and when power
 * save mode changes, using cutout insets that the insets listener stores on the app singleton. Bus
 * registration and both broadcast receivers last only from onStart to onStop, and launch intents
 * are turned into navigation messages.
 */
package com.brivavan.mobile.android.nautilus.ui;

import app.web.NavTarget;

import compat.DisplayCutoutCompat;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import app.webbridge.BifocalEvent;
import app.webbridge.BridgeEvent;
import app.webbridge.ClientEvent;
import app.webbridge.NavAction;

import com.google.android.gms.location.LocationServices;

import app.reading.BookSession;

import com.google.android.gms.tasks.Task;

import app.bridge.AppLog;
import app.bridge.DeviceInfo;
import app.bridge.PasskeyBridge;
import app.bridge.ShareHelper;
import app.bridge.StoreReviewHelper;
import app.bridge.TimeFormats;

import android.Manifest;
import android.app.DatePickerDialog;
import android.app.DownloadManager;
import android.app.SearchManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Rect;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.PowerManager;
import android.provider.MediaStore;
import android.util.Pair;
import android.view.DisplayCutout;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.widget.DatePicker;

import androidx.appcompat.app.AppCompatActivity;
import androidx.browser.customtabs.CustomTabsIntent;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsControllerCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.fragment.app.FragmentManager;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.brivavan.mobile.android.nautilus.NautilusApp;
import com.brivavan.mobile.android.nautilus.R;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements OnDateSetListener so the dialog built in showDatePicker can pass the chosen date back
 * to onDateSet, with this activity acting as both context and listener.
 */
public class Activity_Main extends AppCompatActivity implements DatePickerDialog.OnDateSetListener {

    /**
     * private members
     **/

    // reference to the NautilusApp singleton
    private final NautilusApp app = NautilusApp.getInstance();

    // reference to the EventBus singleton
    private EventBus eventBus;

    // view containing the client and auth fragments
    private View clientView;

    // view containing the bifocal fragment
    private View bifocalView;

    // the root view of this activity
    private View rootView;

    // view with safe area dimensions matched to display cutout on notched devices
    private View safeAreaView;

    // reference to the client fragment, when added
    private Fragment_WebView clientFragment;

    // reference to the bifocal fragment, when instantiated
    private Fragment_WebView bifocalFragment;

    // reference to the auth fragment, when added; restored by tag after recreation
    private AuthFragment authFragment;

    // reference to the idle timer used to control screen sleep
    private CountDownTimer idleTimer;

    // reference to the dialog used to pick a date value
    private DatePickerDialog datePickerDialog;

    // local state specific to passkey requests
    private PasskeyBridge passkeyHandler = null;

    // tracks power save mode when app enters background
    private String lastStateKey = "";

    // permission request code for location
    private final int locationRequestCode = 2782;

    // permission request code for notifications
    private final int notificationRequestCode = 2783;

    // field name targeted by the current date picker request
    private String datePickerField;

    /**
     * lifecycle methods
     **/

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // The superclass call must run first, because it restores the fragments that the
        // findFragmentById lookups below expect to find.
        super.onCreate(savedInstanceState);

        // Inflating this layout creates the fragments with ids fragClient and fragBifocal and the
        // containers that the visibility switches toggle.
        setContentView(R.layout.activity_main);

        // choose how the window is laid out around a display cutout
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {

            // From API 28, the inverted-colors resource decides the cutout mode: with it the
            // window never extends into a cutout, and without it content may draw into short-edge
            // cutouts.
            final WindowManager.LayoutParams params = getWindow().getAttributes();
            int value = getResources().getBoolean(R.bool.useInvertedColors) ? WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_NEVER : WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
            DisplayCutoutCompat.setLayoutInDisplayCutoutMode(params, value);

        }

        // These views are cached once for the visibility swaps, the idle timer and the area
        // measurements in sendPlatformTraits.
        rootView = findViewById(R.id.rootView);
        bifocalView = findViewById(R.id.containerBifocal);
        clientView = findViewById(R.id.containerClient);
        safeAreaView = findViewById(R.id.safeAreaView);
        // Both web view fragments come from the layout; setRetainInstance keeps the same fragment
        // instance across activity recreation, so the loaded pages survive it.
        clientFragment = (Fragment_WebView) getSupportFragmentManager().findFragmentById(R.id.fragClient);

        if(clientFragment != null) {
            clientFragment.setRetainInstance(true);
        }

        bifocalFragment = (Fragment_WebView) getSupportFragmentManager().findFragmentById(R.id.fragBifocal);

        if(bifocalFragment != null) {
            bifocalFragment.setRetainInstance(true);
        }

        // The auth fragment is added at runtime under the tag "fragAuth", so after recreation it
        // can only be found by that tag. On a fresh start it stays null until showAuthView creates
        // it.
        if (savedInstanceState != null) {
            authFragment = (AuthFragment) getSupportFragmentManager().findFragmentByTag("fragAuth");
        }

        // Only the bus reference is taken here; registration waits until onStart.
        eventBus = EventBus.getDefault();

        // The listener is installed before the first layout so that the first insets pass already
        // records the cutout values.
        installInsetsListener();

        // Posted so it runs after the first layout pass; before that the root and safe area views
        // report zero bounds.
        rootView.post(() -> sendPlatformTraits());

    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {

        super.onPostCreate(savedInstanceState);

        // The launch intent is handled only on a fresh creation, so a recreated activity does not
        // act on the same intent a second time.
        if (savedInstanceState == null)
            handleIntent(getIntent());

    }

    @Override
    protected void onNewIntent(Intent intent) {

        super.onNewIntent(intent);

        // Intents delivered to a running instance go through the same routing as the launch
        // intent.
        handleIntent(intent);

    }

    @Override
    protected void onStart() {

        super.onStart();

        // Paired with unregister in onStop, so bridge and nav events reach this activity only
        // while it is started.
        eventBus.register(this);

        app.inBackground = true;

        // Resyncs container visibility, orientation, bars, idle timer and tint with the bridge's
        // mode, which may have changed while the activity was stopped.
        applyCurrentMode();

        IntentFilter downloadFilter = new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
        // Both receivers are registered as not exported and are removed again in onStop.
        ContextCompat.registerReceiver(this, downloadReceiver, downloadFilter, ContextCompat.RECEIVER_NOT_EXPORTED);

        IntentFilter saverFilter = new IntentFilter(PowerManager.ACTION_POWER_SAVE_MODE_CHANGED);
        ContextCompat.registerReceiver(this, powerSaveReceiver, saverFilter, ContextCompat.RECEIVER_NOT_EXPORTED);

    }

    @Override
    protected void onResume() {

        super.onResume();

        // The power save key is compared with the one saved in onStop; traits are resent when it
        // changed or when the bridge's getTraitsOnly returns true.
        String stateKey = DeviceInfo.getPowerSaveMode();

        if (app.clientBridge.getTraitsOnly() || !stateKey.equals(lastStateKey)) {
            sendPlatformTraits();
        }

        // onNewIntent runs before onResume, so an OAuth callback has already cleared the flag
        // through handleOAuthCallback. If the flag is still set here, the user came back from the
        // tab without a callback, and the client is told the request was canceled.
        cancelOAuth(true);

        app.onNetworkStateChanged(false);

        // Media state is refreshed only while playback is active.
        if (app.isMediaPlaying())
            app.mediaService.refreshState();

    }

    @Override
    protected void onStop() {

        // Saved so that onResume can detect a power save change that happened while stopped.
        lastStateKey = DeviceInfo.getPowerSaveMode();

        app.inBackground = false;

        // Turns off keep-screen-on and cancels the idle timer so the screen is not held awake in
        // the background.
        disableKeepScreenOn();

        eventBus.unregister(this);

        // Tells whichever web view is showing that it is now hidden; AUTH mode reports nothing
        // here.
        switch (app.clientBridge.getMode()) {
            case CLIENT:
                clientFragment.reportVisibility(false);
                break;
            case BIFOCAL:
                bifocalFragment.reportVisibility(false);
                break;
        }

        // unregisterReceiver throws when the receiver is not registered; the exception is
        // swallowed so the rest of onStop still runs.
        try {
            unregisterReceiver(downloadReceiver);
        } catch (Throwable ignored) {
        }

        try {
            unregisterReceiver(powerSaveReceiver);
        } catch (Throwable ignored) {
        }

        // The superclass call comes last, after all cleanup that still needs the started state.
        super.onStop();

    }


    @Override
    public void onConfigurationChanged(Configuration config) {

        super.onConfigurationChanged(config);

        // Web views are paused and traits resent, because the root and safe area bounds may differ
        // under the new configuration.
        NautilusApp.getInstance().pauseWebViews();
        sendPlatformTraits();

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // The two request codes tell the location flow and the notification flow apart, since both
        // end here.
        switch (requestCode) {
            case locationRequestCode:
                // An empty result array, as when the request is interrupted, counts as a denial.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    fetchLocation();
                } else {
                    sendGeolocation(null, false, "authorization denied");
                }
                break;
            case notificationRequestCode:
                // Whatever the user chose, the rationale flag is set to false and the controller's
                // check is finished.
                app.notificationController.shouldShowRationale = Boolean.FALSE;
                app.notificationController.finishPermissionCheck();
                break;
        }

    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {

        // Each completed touch restarts the ten-minute keep-awake timer; startIdleTimer only acts
        // in bifocal mode with a book format.
        if (ev.getAction() == MotionEvent.ACTION_UP)
            startIdleTimer();

        return super.dispatchTouchEvent(ev);

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // Key presses extend the keep-awake period in the same way as touches.
        if (event.getAction() == KeyEvent.ACTION_DOWN)
            startIdleTimer();

        return super.onKeyDown(keyCode, event);

    }

    @Override
    public void onBackPressed() {

        boolean hasAuthController = (authFragment != null);

        // While the auth view is visible it takes every back press.
        if (hasAuthController && authFragment.isVisible()) {
            authFragment.handleBackPressed();
        } else {

            // The URL comes from the web view of the current mode: the bifocal page in BIFOCAL
            // mode, otherwise the client page.
            String url = clientFragment.getCurrentUrl();

            NautilusApp app = NautilusApp.getInstance();

            if (app.clientBridge.getMode() == NavTarget.BIFOCAL)
                url = bifocalFragment.getCurrentUrl();

            // A null URL or a local "file:" page counts as the root. For example, an https page
            // sends "nav:back" to the bridge, while a file page falls through to the default back
            // action. The web side can also close the activity later by answering with
            // "nav:back:noop".
            boolean isRoot = (url == null || url.startsWith("file:"));

            if (!isRoot) {
                ((NautilusApp) getApplication()).clientBridge.sendNavigation("nav:back", null);
            } else {

                super.onBackPressed();

            }

        }

    }


    @Override
    public void onDateSet(DatePicker datePickerView, int year, int month, int dayOfMonth) {

        try {

            // The reply echoes the field saved in showDatePicker, so the client knows which input
            // to fill. The month comes from DatePicker as zero-based (January = 0) and is passed
            // to TimeFormats.formatDate unchanged.
            JSONObject datePicker = new JSONObject();
            datePicker.accumulate("name", "ui:datepicker:response");
            datePicker.accumulate("dest", "client");
            datePicker.accumulate("field", datePickerField);
            datePicker.accumulate("date", TimeFormats.formatDate(year, month, dayOfMonth));

            eventBus.post(new ClientEvent(datePicker));

        } catch (Throwable tr) {
            AppLog.logError(5015, tr);
        }

    }

    /**
     * event handlers
     **/

    // event handler for commands sent via the EventBus
    @Subscribe
    public void onEvent(final BridgeEvent event) {

        // EventBus calls subscribers on the posting thread by default; the handlers touch views
        // and fragments, so dispatch moves to the UI thread.
        runOnUiThread(() -> dispatchBridgeEvent(event));

    }

    // event handler for nav events sent via the EventBus
    @Subscribe
    public void onEvent(NavAction action) {

        if (action == null)
            return;

        String name = action.getAction();

        // Closes the activity on "nav:back:noop" unless it is already finishing, and passes any
        // "nav:share:" action to ShareHelper; other actions are ignored.
        if (name.equals("nav:back:noop")) {
            if (!isFinishing())
                finish();
        } else if (name.startsWith("nav:share:"))
            ShareHelper.handleShareAction(this, action);

    }

    /**
     * private logic
     **/

    private void hideAuthView() {

        // Fragment transactions are skipped on a finishing or destroyed activity.
        if (isFinishing() || isDestroyed() || authFragment == null)
            return;

        FragmentManager fm = getSupportFragmentManager();

        fm.beginTransaction()
                .setCustomAnimations(R.anim.slide_left_in, R.anim.slide_out_left)
                .hide(authFragment)
                .commit();
        // Running pending transactions right away applies the hide now, so isVisible checks made
        // soon after see the new state.
        fm.executePendingTransactions();

        clientFragment.reportVisibility(true);

    }

    private void showAuthView(JSONObject content) {

        // The fragment is created once and added hidden under the tag "fragAuth"; later opens
        // reuse it, and revealAuthView shows it.
        if (!isFinishing() && !isDestroyed() && authFragment == null) {

            authFragment = new AuthFragment();
            authFragment.setRetainInstance(true);

            FragmentManager fm = getSupportFragmentManager();

            fm.beginTransaction()
                    .add(R.id.containerAuth, authFragment, "fragAuth")
                    .hide(authFragment)
                    .commit();
            fm.executePendingTransactions();

        }

        // Resets the flag that clearAuthView set, so new content is not treated as cleared.
        authFragment.clearRequested = false;
        authFragment.showContent(this, content);

    }

    private void revealAuthView() {

        if (isFinishing() || isDestroyed())
            return;

        // Acts only when the fragment exists and is hidden, so repeated reveal events neither
        // replay the animation nor report client visibility again.
        if(authFragment != null && authFragment.isHidden()) {

            FragmentManager fm = getSupportFragmentManager();

            fm.beginTransaction()
                    .setCustomAnimations(R.anim.slide_left_in, R.anim.slide_out_left)
                    .show(authFragment)
                    .commit();
            fm.executePendingTransactions();

            clientFragment.reportVisibility(false);

        }

    }

    private void clearAuthView() {

        if (isFinishing() || isDestroyed() || authFragment == null)
            return;

        // Marks the fragment as cleared before hiding it; the next showAuthView resets the mark.
        authFragment.clearRequested = true;
        hideAuthView();

    }

    private void applyCurrentMode() {

        // CLIENT mode hides both overlays, and BIFOCAL mode leaves the auth view alone. AUTH mode
        // with no fragment yet asks AuthFragment.requestAuthView for one.
        switch (app.clientBridge.getMode()) {
            case CLIENT:
                concealBifocalView();
                clearAuthView();
                break;
            case BIFOCAL:
                revealBifocalView();
                break;
            case AUTH:
                if (authFragment == null)
                    AuthFragment.requestAuthView();
                break;
        }

        // Orientation, bars, idle timer and tint are applied in every mode, after the visibility
        // changes.
        applyOrientation();

        applySystemBarsForMode();

        startIdleTimer();

        // The bridge's tint message may be null, in which case applySurfaceTint returns without
        // changes.
        applySurfaceTint(app.clientBridge.getTintMessage());

    }

    private void concealBifocalView() {

        try {

            if (isFinishing() || isDestroyed())
                return;

            // INVISIBLE rather than GONE keeps the bifocal container laid out at full size while
            // hidden.
            bifocalView.setVisibility(View.INVISIBLE);
            clientView.setVisibility(View.VISIBLE);
            // Keep-screen-on only matters for the bifocal view, so leaving it turns that off.
            disableKeepScreenOn();
            clientFragment.reportVisibility(true);
            bifocalFragment.reportVisibility(false);

        } catch (Throwable t) {
            // Any failure while switching views is logged with code 5006 instead of escaping into
            // the bridge dispatch.
            AppLog.logError(5006, t);
        }

    }

    private void applyBifocalSystemBars() {

        // Both bar modes draw edge to edge; the cutout listener and the safe area view account for
        // the insets.
        WindowCompat.setDecorFitsSystemWindows(getWindow(), false);

        WindowInsetsControllerCompat controller = new WindowInsetsControllerCompat(getWindow(), rootView);
        controller.hide(WindowInsetsCompat.Type.c());
        // Hidden bars can be brought back for a moment with a swipe and then hide again.
        controller.setSystemBarsBehavior(WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);

    }

    private void applyDefaultSystemBars() {

        WindowCompat.setDecorFitsSystemWindows(getWindow(), false);

        WindowInsetsControllerCompat controller = new WindowInsetsControllerCompat(getWindow(), rootView);
        // When the app is online all system bars are shown; otherwise only the same type set that
        // applyBifocalSystemBars hides is shown again.
        if (app != null && app.isOnline()) {
            controller.show(WindowInsetsCompat.Type.systemBars());
        } else {
            controller.show(WindowInsetsCompat.Type.c());
        }

    }

    private void revealBifocalView() {

        try {

            if (isFinishing() || isDestroyed())
                return;

            bifocalView.setVisibility(View.VISIBLE);
            clientView.setVisibility(View.INVISIBLE);

            // Starts keep-screen-on as soon as the book view is shown, without waiting for a
            // touch.
            startIdleTimer();

            clientFragment.reportVisibility(false);
            bifocalFragment.reportVisibility(true);

        } catch (Throwable t) {
            AppLog.logError(5005, t);
            // Returning on failure skips the session log below.
            return;
        }

        try {

            BookSession session = app.currentSession;

            if (session != null) {

                // The background restriction setting is added only for audiobooks. A failure while
                // building this diagnostic line is swallowed, so logging cannot disturb the view
                // switch.
                String bgSetting = session.isAudiobook() ? String.format("bg setting: %s", DeviceInfo.getBackgroundRestriction()) : "";

                AppLog.log(0, String.format("open %s; downloaded: %s; %s", session.renditionFormat, session.isFromCache(), bgSetting));

            }

        } catch (Throwable ignored) {
        }

    }

    private void clearBifocalView() {
        // Replaces the bifocal page with an empty one while keeping the fragment and its web view.
        bifocalFragment.loadUrl("about:blank");
    }

    private void showLaunchMessage() {

        // Visible overlays are hidden first, so the launch marker loads in the client view while
        // it is showing.
        if (bifocalFragment != null && bifocalFragment.isVisible())
            concealBifocalView();

        if (authFragment != null && authFragment.isVisible())
            hideAuthView();

        clientFragment.loadUrl(getString(R.string.launchMarker));

    }

    /**
     * When active is true, the bifocal view is hidden, the bridge's bifocal state reset and a
     * failure reported with null details, and then the bifocal web view is set up. When it is
     * false, only the client web view is set up. Errors are logged with code 5008.
     */
    public void setBifocalActive(boolean active) {

        try {

            if (active) {

                concealBifocalView();
                app.clientBridge.resetBifocal();
                app.reportViewFailure("bifocal", null, null);
                bifocalFragment.setupWebView(true);

            } else {

                clientFragment.setupWebView(false);

            }

        } catch (Throwable t) {
            AppLog.logError(5008, t);
        }

    }

    private void startIdleTimer() {

        boolean keepScreenOn = app.clientBridge.getBookFormat();
        NavTarget currentMode = app.clientBridge.getMode();

        // Acts only when getBookFormat is true and the mode is BIFOCAL; otherwise any running
        // timer is left as it is.
        if (keepScreenOn && currentMode.equals(NavTarget.BIFOCAL)) {

            if (rootView == null)
                rootView = findViewById(R.id.rootView);

            rootView.setKeepScreenOn(true);

            if (idleTimer != null)
                idleTimer.cancel();

            // Duration and interval are both 600000 ms (ten minutes), so onTick does no work. Each
            // call cancels and replaces the timer, so the window counts from the last input. For
            // example, touches at minute 0 and minute 9 keep the screen on until minute 19.
            idleTimer = new CountDownTimer(600000, 600000) {

                @Override
                public void onTick(long millisUntilFinished) {

                }

                @Override
                public void onFinish() {
                    disableKeepScreenOn();
                }

            };

            idleTimer.start();
        }

    }

    private void disableKeepScreenOn() {

        // Looked up again when null, because onStop can call this before or without onCreate's
        // assignment.
        if (rootView == null)
            rootView = findViewById(R.id.rootView);

        rootView.setKeepScreenOn(false);

        if (idleTimer != null) {
            idleTimer.cancel();
            // Clearing the reference lets startIdleTimer tell that no timer is pending.
            idleTimer = null;
        }

    }

    private void sendPlatformTraits() {

        try {

            // Before onCreate assigns rootView there is nothing to measure.
            if (rootView == null)
                return;

            // All three areas are converted to dp with pxToDp. For example, a 1080 px wide root at
            // density 2.75 gives ceil(392.7) = 393 dp.
            Map<String, Rect> areas = new HashMap<>();
            Rect screenArea = new Rect();

            // The drawing rect is in the root's own coordinates, so it starts at its scroll
            // offset, normally 0,0.
            rootView.getDrawingRect(screenArea);

            areas.put("screenArea", new Rect(pxToDp(screenArea.left), pxToDp(screenArea.top), pxToDp(screenArea.right), pxToDp(screenArea.bottom)));

            NautilusApp app = NautilusApp.getInstance();

            // The immersive area is the root bounds minus the display cutout safe insets that
            // applyDisplayCutout stored in the app's safeInsetLeft, safeInsetTop, safeInsetRight and
            // safeInsetBottom fields. Without a cutout they are
            // zero and this equals the full root.
            areas.put("immersiveArea", new Rect(pxToDp(app.safeInsetLeft), pxToDp(app.safeInsetTop), pxToDp(rootView.getRight() - app.safeInsetRight), pxToDp(rootView.getHeight() - app.safeInsetBottom)));
            // The safe area uses the bounds of safeAreaView relative to its parent.
            areas.put("safeArea", new Rect(pxToDp(safeAreaView.getLeft()), pxToDp(safeAreaView.getTop()), pxToDp(safeAreaView.getRight()), pxToDp(safeAreaView.getBottom())));

            // The same map goes to both targets, so the client and bifocal pages get the same
            // geometry.
            NautilusApp.getInstance().clientBridge.sendPlatformTraits(this, "client", areas);
            NautilusApp.getInstance().clientBridge.sendPlatformTraits(this, "bifocal", areas);

            if(app.clientBridge.getMode() == NavTarget.BIFOCAL)
                app.mediaService.refreshState();

        } catch (Throwable tr) {
            AppLog.logError(5007, tr);
        }

    }

    private void sendClientDimensions() {

        try {
            JSONObject dimensions = new JSONObject();
            dimensions.accumulate("name", "client:dimensions");
            dimensions.accumulate("dest", "bifocal");
            // The safe area's size in dp is posted on the bus for the bifocal page.
            dimensions.accumulate("width", pxToDp(safeAreaView.getWidth()));
            dimensions.accumulate("height", pxToDp(safeAreaView.getHeight()));

            eventBus.post(new BifocalEvent(dimensions));
        } catch (Throwable tr) {
            AppLog.logError(5004, tr);
        }

    }

    private void sendGeolocation(Location location, boolean needsApproval, String failureMsg) {

        try {
            JSONObject geolocation = new JSONObject();
            geolocation.accumulate("name", "geolocation:coordinates");
            geolocation.accumulate("dest", "client");

            // The message takes one of three shapes: "authorization":"required" when permission is
            // missing, latitude and longitude when a location exists, or a "failure" text
            // otherwise.
            if (needsApproval)
                geolocation.accumulate("authorization", "required");
            else if (location != null) {
                geolocation.accumulate("latitude", location.getLatitude());
                geolocation.accumulate("longitude", location.getLongitude());
            } else
                geolocation.accumulate("failure", failureMsg);

            eventBus.post(new ClientEvent(geolocation));
        } catch (Throwable tr) {
            AppLog.logError(5002, tr);
        }

    }

    private void openOAuthTab(JSONObject content) {

        // optString returns an empty string for a missing key, so a request without a url takes
        // the cancel path below.
        String url = content.optString("url");

        // open the authorization page in a custom tab; without a url, report the request as canceled

        if (url != null && !url.isEmpty()) {

            CustomTabsIntent.Builder builder = new CustomTabsIntent.Builder();
            builder.setStartAnimations(this, R.anim.slide_in_right, R.anim.stay);
            builder.setExitAnimations(this, R.anim.slide_in_right, R.anim.stay);

            CustomTabsIntent tab = builder.build();
            tab.launchUrl(this, Uri.parse(url));

            // The flag lets onResume report a cancellation when the user comes back from the tab
            // without a callback.
            app.oauthTabOpen = true;

        } else
            cancelOAuth(true);

    }

    private void cancelOAuth(boolean notifySender) {

        // Acts only while the flag is set, so repeated calls do nothing. handleOAuthCallback
        // passes false so the client is not told the request was canceled just before it gets the
        // callback.
        if (app.oauthTabOpen) {

            if (notifySender)
                try {
                    JSONObject canceled = new JSONObject();
                    canceled.accumulate("name", "ui:oauth:canceled");
                    canceled.accumulate("dest", "client");
                    app.clientBridge.sendMessage(canceled);
                } catch (Throwable ex) {
                    AppLog.logError(5005, ex);
                }

            app.oauthTabOpen = false;
        }

    }

    private void handleOAuthCallback(Uri data) {
        try {

            // The flag is cleared silently, then the full callback URL is forwarded to the client.
            cancelOAuth(false);

            JSONObject deeplink = new JSONObject();
            deeplink.accumulate("name", "ui:oauth:callback");
            deeplink.accumulate("dest", "client");
            deeplink.accumulate("url", data.toString());

            app.clientBridge.sendMessage(deeplink);

        } catch (Throwable ex) {
            AppLog.logError(5002, ex);
        }
    }

    /**
     * Cutout safe insets, in pixels, are stored on the app singleton for sendPlatformTraits. The
     * insets are returned unchanged so the views still receive them.
     */
    private static WindowInsets applyDisplayCutout(View view, WindowInsets windowInsets) {

        NautilusApp app = NautilusApp.getInstance();

        DisplayCutout cutout = windowInsets.getDisplayCutout();

        if (cutout != null) {
            app.safeInsetTop = cutout.getSafeInsetTop();
            app.safeInsetBottom = cutout.getSafeInsetBottom();
            app.safeInsetLeft = cutout.getSafeInsetLeft();
            app.safeInsetRight = cutout.getSafeInsetRight();
        } else {
            // The insets are reset when there is no cutout, so values from an earlier layout do not
            // linger in the immersive area.
            app.safeInsetTop = app.safeInsetRight = 0;
            app.safeInsetBottom = app.safeInsetLeft = 0;
        }

        return windowInsets;

    }

    private void dispatchBridgeEvent(BridgeEvent event) {

        if (event == null)
            return;

        JSONObject content = event.getContent();

        // A missing name gives an empty string, which matches no case, so unknown or malformed
        // commands are ignored.
        String type = content.optString("name");

        switch (type) {

            case "geolocation:coordinates":
                handleGeolocationRequest(content);
                break;
            case "ui:datepicker:request":
                showDatePicker(content);
                break;
            case "platform:traits":
                sendPlatformTraits();
                break;
            case "surface:orientation":
                applyOrientation();
                break;
            case "surface:tint":
                // Bars are reapplied for the mode before the tint, so icon colors are set on the
                // final bar state.
                applySystemBarsForMode();
                applySurfaceTint(content);
                break;
            case "notifier:permission:check":
                checkNotifierPermission(false);
                break;
            case "notifier:permission:request":
                checkNotifierPermission(true);
                break;
            case "environment:launch":
                showLaunchMessage();
                break;
            case "auth:view:open":
                showAuthView(content);
                break;
            case "auth:view:reveal":
                revealAuthView();
                break;
            case "auth:view:conceal":
                hideAuthView();
                break;
            case "auth:view:clear":
                clearAuthView();
                break;
            case "auth:view:failure":
                // Auth and bifocal view failures are passed on to the client page unchanged.
                app.postClientEvent(content);
                break;
            case "bifocal:view:reveal":

                revealBifocalView();
                // Media service may be absent; the refresh happens only when it exists.
                if (app.mediaService != null)
                    app.mediaService.refreshState();

                break;
            case "bifocal:view:clear":
                clearBifocalView();
                break;
            case "bifocal:view:conceal":
                concealBifocalView();
                break;
            case "bifocal:view:failure":
                app.postClientEvent(content);
                break;
            case "client:dimensions":
                sendClientDimensions();
                break;
            case "client:view:failure":
                showTroubleshooting(content);
                break;
            case "feedback:store:rate":
                StoreReviewHelper.openRatingPage(this);
                break;
            case "feedback:store:review":
                StoreReviewHelper.requestReview(this);
                break;
            case "ui:passkey:register":
            case "ui:passkey:authenticate":
                handlePasskeyRequest(type, content);
                break;
            case "ui:oauth:request":
                openOAuthTab(content);
                break;

        }

    }

    private void handleGeolocationRequest(JSONObject content) {

        String name = content.optString("name");

        // The name is checked again although dispatch only routes "geolocation:coordinates" here.
        // runOnUiThread runs the block at once when the caller is already on the UI thread.
        if (name.equals("geolocation:coordinates")) {

            runOnUiThread(() -> {
                requestLocationPermission(content);
            });

        }

    }

    private void showDatePicker(JSONObject params) {

        try {

            // exception might be fired when accessing params members
            datePickerField = params.optString("field");
            String datePickerValue = params.optString("date");

            // When the date cannot be parsed to a Date and null comes back, the picker opens on
            // today's date.
            Date date = TimeFormats.parseDate(datePickerValue);

            if (date == null)
                date = new Date();

            Calendar calendar = Calendar.getInstance();
            calendar.setTime(date);

            int year = calendar.get(Calendar.YEAR);
            // Calendar months are zero-based, matching what DatePickerDialog expects.
            int month = calendar.get(Calendar.MONTH);
            int day = calendar.get(Calendar.DAY_OF_MONTH);

            // A dialog already showing is updated in place rather than stacked; since
            // datePickerField was just replaced, the answer goes to the latest field.
            if (datePickerDialog != null && datePickerDialog.isShowing()) {
                datePickerDialog.updateDate(year, month, day);
            } else {
                datePickerDialog = new DatePickerDialog(this, this, year, month, day);
                datePickerDialog.show();
            }

        } catch (Throwable tr) {
            AppLog.logError(5014, tr);
        }

    }

    private void handlePasskeyRequest(String name, JSONObject content) {

        // Created lazily once and reused, so passkey state lasts across requests.
        if (passkeyHandler == null)
            passkeyHandler = new PasskeyBridge();

        switch (name) {
            case "ui:passkey:register":
                passkeyHandler.register(this, content);
                break;
            case "ui:passkey:authenticate":
                passkeyHandler.authenticate(this, content);
                break;
        }

    }

    private void requestLocationPermission(JSONObject content) {

        // When "authorize" is true the system prompt is shown, and its result comes back through
        // onRequestPermissionsResult. Otherwise fetchLocation runs directly and reports
        // "authorization required" if permission is missing.
        if (content.optBoolean("authorize", false)) {

            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, locationRequestCode);

        } else
            fetchLocation();

    }

    private void checkNotifierPermission(boolean requestPermission) {

        // verifies Play Services availability, then checks the notification permission

        GoogleApiAvailability gga = GoogleApiAvailability.getInstance();
        // The availability result decides below whether to check notifications directly or try a
        // resolution first.
        int status = gga.isGooglePlayServicesAvailable(this);

        if (status != ConnectionResult.SUCCESS)
            AppLog.log(5010, String.format("Play Services status: %s", AppLog.describeStatus(status)));

        // No resolution is attempted on success, on a missing or invalid service, or when
        // gga.isUserResolvableError(status) is false. Every path here and in the listeners ends in either
        // finishPermissionCheck or a permission request whose result calls it.
        if (status == ConnectionResult.SUCCESS || status == ConnectionResult.SERVICE_MISSING || status == ConnectionResult.SERVICE_INVALID || !gga.isUserResolvableError(status)) {

            if (status == ConnectionResult.SUCCESS)
                requestNotificationPermission(requestPermission);
            else
                app.notificationController.finishPermissionCheck();

            return;
        }

        // The outcome of gga.makeGooglePlayServicesAvailable arrives asynchronously. On success the notification check
        // continues; on failure it is finished without asking.
        Task result = gga.makeGooglePlayServicesAvailable(this);

        // Both listeners end in the notification check: a successful resolution runs the
        // permission step, and a failure finishes it.
        result.addOnSuccessListener(taskResult -> onPlayServicesResolved(requestPermission, taskResult));

        result.addOnFailureListener(exception -> onPlayServicesUnresolved(exception));

    }

    private void requestNotificationPermission(boolean requestPermission) {

        // POST_NOTIFICATIONS is a runtime permission only from API 33; on older versions the check
        // is simply finished. The rationale flag is recorded before the grant check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {

            app.notificationController.shouldShowRationale = shouldShowRequestPermissionRationale(Manifest.permission.POST_NOTIFICATIONS);

            // permission already granted
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED) {

                app.notificationController.finishPermissionCheck();

            } else if (requestPermission) {

                // request notification authorization
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.POST_NOTIFICATIONS}, notificationRequestCode);

            } else
                app.notificationController.finishPermissionCheck();

        } else
            app.notificationController.finishPermissionCheck();

    }

    private void fetchLocation() {

        try {

            // Only coarse location is checked; without it the client gets "authorization
            // required".
            int rc = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION);

            if (rc == PackageManager.PERMISSION_GRANTED) {

                int status = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(app);

                // Without Play Services, the last known location from the best enabled coarse
                // provider is used; a null provider means location services are off.
                if (status != ConnectionResult.SUCCESS) {

                    LocationManager lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

                    if (lm != null) {

                        Criteria criteria = new Criteria();
                        criteria.setAccuracy(Criteria.ACCURACY_COARSE);
                        String provider = lm.getBestProvider(criteria, true);

                        if (provider == null)
                            sendGeolocation(null, false, "location services disabled");
                        else {

                            Location location = lm.getLastKnownLocation(provider);

                            if (location != null)
                                sendGeolocation(location, false, null);
                            else
                                sendGeolocation(null, false, "error retrieving location");

                        }

                    }

                } else {

                    // Activity-scoped listeners are removed when the activity stops, so a late
                    // result is not delivered to a stopped screen.
                    LocationServices.getFusedLocationProviderClient(this).getLastLocation()
                            .addOnSuccessListener(this, location -> onLocationResult(location))
                            .addOnFailureListener(this, exception -> onLocationFailure(exception));

                }

            } else
                sendGeolocation(null, true, null);

        } catch (Throwable t) {
            // Any exception is reported to the client as a retrieval error and logged with code
            // 5001.
            sendGeolocation(null, false, "error retrieving location");
            AppLog.logError(5001, t);
        }

    }

    private void onPlayServicesResolved(boolean requestPermission, Object result) {
        AppLog.log(5010, "Play Services status resolved.");
        requestNotificationPermission(requestPermission);
    }

    private void onPlayServicesUnresolved(Exception ex) {
        try {
            AppLog.log(5010, String.format("Play Services status not resolved. %s", ex.getMessage()));
        } catch (Throwable ignored) {
        }
        app.notificationController.finishPermissionCheck();
    }

    private void onLocationResult(Location location) {
        // The fused client can succeed with a null last location, which is reported as "location
        // services disabled".
        sendGeolocation(location, false, location == null ? "location services disabled" : null);
    }

    private void onLocationFailure(Exception exception) {
        sendGeolocation(null, false, "location services disabled");
    }

    private void showTroubleshooting(JSONObject content) {

        // Overlays are hidden so the troubleshooting page shows in the visible client view.
        if (bifocalFragment != null && bifocalFragment.isVisible())
            concealBifocalView();

        if (authFragment != null && authFragment.isVisible())
            hideAuthView();

        try {
            boolean isConnected = app.isNetworkConnected();
            String clientState = app.clientState.describeClientRoster();
            String error = "Client view error";
            String url = clientFragment.getCurrentUrl();
            String dataDir = app.clientState.responseDirPath();

            // The default message is replaced when the content carries an "error" value. The
            // diagnostic log below swallows its own failures, so troubleshooting still opens.
            if(content != null && content.has("error"))
                error = content.optString("error");

            AppLog.log(5009, String.format("Troubleshooting displayed. Connected: %s; Client: %s; Error: %s; URL: %s; cacheDir: %s", isConnected, clientState, error == null ? "" : error, url, dataDir));

        } catch (Throwable ignored) {
        }

        clientFragment.openTroubleshooting();

    }

    private void installInsetsListener() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            // DisplayCutout exists only from API 28, so earlier versions keep zero insets.
            rootView.setOnApplyWindowInsetsListener((view, windowInsets) -> applyDisplayCutout(view, windowInsets));
        }
    }

    private void applySurfaceTint(JSONObject content) {

        // Null content or the inverted-colors setting leaves the bars untouched.
        if (content == null || getResources().getBoolean(R.bool.useInvertedColors))
            return;

        Window window = getWindow();
        View decorView = window.getDecorView();

        int flags = decorView.getSystemUiVisibility();
        // The overall tint is the default for both bars, and "top" and "bottom" objects override
        // it. For example, {"tint":"dark","bottom":{"tint":"light"}} clears the light-status-bar
        // flag and sets the light-navigation-bar flag.
        boolean darkIcons = content.optString("tint").equals("dark");
        boolean statusDarkIcons = darkIcons;

        try {
            if (content.has("top"))
                statusDarkIcons = content.getJSONObject("top").optString("tint").equals("dark");
        } catch (JSONException ignored) {
        }

        window.setStatusBarColor(Color.TRANSPARENT);

        // A "dark" tint clears the light-status-bar flag; any other value sets it.
        if (statusDarkIcons)
            flags &= ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
        else
            flags |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;

        decorView.setSystemUiVisibility(flags);

        // The light navigation bar flag exists from API 26, so the bottom tint is applied only
        // there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            boolean navDarkIcons = darkIcons;

            try {
                if (content.has("bottom"))
                    navDarkIcons = content.getJSONObject("bottom").optString("tint").equals("dark");
            } catch (final JSONException ignored) {
            }

            window.setNavigationBarColor(Color.TRANSPARENT);

            // flags still holds the status bit chosen above, so the second call keeps it.
            if (navDarkIcons)
                flags &= ~View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR;
            else
                flags |= View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR;

            decorView.setSystemUiVisibility(flags);

        }

    }

    private void applySystemBarsForMode() {
        // Bars are hidden only in BIFOCAL mode with isImmersive true; every other case shows them.
        if (app.clientBridge.getMode() == NavTarget.BIFOCAL) {
            if (app.clientBridge.isImmersive()) {
                applyBifocalSystemBars();
            } else {
                applyDefaultSystemBars();
            }
        } else {
            applyDefaultSystemBars();
        }
    }

    private void applyOrientation() {

        // The requested orientation comes from the bridge, which decides it per mode and content.
        setRequestedOrientation(app.clientBridge.getOrientation());

    }

    // broadcast receiver called after a file is downloaded via the DownloadManager
    private BroadcastReceiver downloadReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

            // Download completion broadcasts are handed to ShareHelper to open the downloaded
            // file.
            ShareHelper.openDownloadedFile(Activity_Main.this, intent);

        }

    };

    // broadcast receiver called when the power save mode changes
    private BroadcastReceiver powerSaveReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

            // A power save change resends traits while started; onResume catches changes made
            // while stopped.
            sendPlatformTraits();

        }

    };

    private int pxToDp(int value) {
        float density = getResources().getDisplayMetrics().density;
        // Rounding up keeps partial dp: 100 px at density 3.0 is 33.3, which becomes 34 dp, and 1
        // px becomes 1 dp rather than 0.
        return (int) Math.ceil(value / density);
    }

    private void handleIntent(Intent intent) {

        // Checks run in order: notification action, voice search, media search, then a data URI,
        // and last shortcut extras.
        if (intent == null)
            return;

        Uri data = intent.getData();
        String action = intent.getAction();

        if (action != null && action.equals(app.notificationController.notificationAction)) {

            // forward the data attached to a push notification
            String payload = intent.getStringExtra("notificationData");
            app.notificationController.handleNotificationData(payload);

        } else if (action != null && action.equals("com.google.android.gms.actions.SEARCH_ACTION")) {

            // handle an Assistant voice query
            String query = intent.getStringExtra(SearchManager.QUERY);
            if (query != null)
                app.clientBridge.sendNavigation("nav:search", new Pair<>("query", query));

        } else if (action != null && action.equals(MediaStore.INTENT_ACTION_MEDIA_PLAY_FROM_SEARCH)) {

            // handle an Assistant audio query
            if (app.mediaService != null) {
                String query = intent.getStringExtra(SearchManager.QUERY);
                // The query is passed to the media service even when the intent carries none.
                app.mediaService.playFromSearch(query);
            }

        } else if (data != null) {

            String scheme = data.getScheme();
            String host = data.getHost();

            // handle an OAuth or deep link callback
            if (scheme != null && scheme.equals(getString(R.string.oauth_scheme))) {
                handleOAuthCallback(data);
            } else if (host != null && host.equals(getString(R.string.dl_host))) {
                try {
                    String[] segs = data.toString().split(host);
                    String path = segs.length > 1 ? segs[1] : "/";
                    app.clientBridge.sendNavigation("nav:go", new Pair<>("path", path));
                } catch (Throwable ignored) {
                }
            }

        } else {

            // handle a shortcut
            String shortcut = intent.getStringExtra("shortcut");
            // A widget or notification launch without a shortcut goes to "nav:title". Only values
            // starting with "nav:" are sent.
            boolean widget = intent.hasExtra("widget") || intent.hasExtra("notification");

            if (shortcut == null && widget)
                shortcut = "nav:title";

            if(shortcut != null && shortcut.startsWith("nav:")) {
                app.clientBridge.sendNavigation(shortcut, null);
            }

        }

    }

}
