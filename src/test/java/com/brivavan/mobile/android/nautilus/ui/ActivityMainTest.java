/*
 * Drives the main activity under Robolectric by sending shell messages as JSON through the test
 * harness. It then checks the two WebViews, the window bars, dialogs, started intents and the
 * messages posted back to the client page. Each test starts from a freshly set-up activity whose
 * startup scripts have already been taken, and the activity is torn down afterwards. The recording
 * WebView shadow from the harness is what the load, script and bridge checks read from.
 */
package com.brivavan.mobile.android.nautilus.ui;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.DatePickerDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.util.Base64;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.TextView;

import com.brivavan.mobile.android.nautilus.Harness;
import com.brivavan.mobile.android.nautilus.HostedApp;
import com.brivavan.mobile.android.nautilus.NautilusApp;
import com.brivavan.mobile.android.nautilus.R;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Proxy;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
@Config(application = HostedApp.class, shadows = Harness.RecordingWebView.class)
public class ActivityMainTest {
    private NautilusApp app;
    /**
     * Controller kept so tests can push the activity through later lifecycle steps, configuration
     * changes and new intents.
     */
    private ActivityController<Activity_Main> main;
    private Activity_Main activity;

    @Before
    public void up() throws Exception {
        app = NautilusApp.getInstance();
        // setup runs create, start and resume, so the views and web containers exist before any
        // test sends a message.
        main = Robolectric.buildActivity(Activity_Main.class).setup();
        activity = main.get();
        // Scripts recorded while starting up are taken and dropped here, so the scripts a test
        // reads later come from its own messages.
        Harness.settle();
        Harness.takeScripts();
    }

    @After
    public void down() {
        // Runs the rest of the lifecycle so each test leaves no live activity behind for the next.
        main.pause().stop().destroy();
    }

    private static void send(String json) throws Exception { Harness.send(json); }

    /**
     * Returns the latest message of the given name posted to the client page, or null when there
     * is none, which the negative checks rely on.
     */
    private JSONObject last(String name) throws Exception { return Harness.lastMessage("client", name); }

    @Test
    public void startLoadsTheClientPageAndABlankReader() {
        // At start the client container loads the shell address from resources, while the reader
        // container only holds a blank page.
        assertEquals(app.getString(R.string.shell_url), shadowOf(Harness.view(activity, R.id.containerClient)).getLastLoadedUrl());
        assertEquals("about:blank", shadowOf(Harness.view(activity, R.id.containerBifocal)).getLastLoadedUrl());
    }

    @Test
    public void launchLoadsTheLaunchPageAndHidesTheReader() throws Exception {
        // The reader is revealed first so the launch message has a visible reader to hide.
        send("{dest:'shell',name:'bifocal:view:reveal'}");
        send("{dest:'shell',name:'environment:launch'}");
        assertEquals(app.getString(R.string.launchMarker), shadowOf(Harness.view(activity, R.id.containerClient)).getLastLoadedUrl());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.containerBifocal).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.containerClient).getVisibility());
    }

    @Test
    public void leavingImmersiveShowsBothBarsOnlineAndOffline() throws Exception {
        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        int bars = WindowInsets.Type.statusBars() | WindowInsets.Type.navigationBars();
        WindowInsetsController controller = activity.getWindow().getInsetsController();
        // Runs the same reveal and conceal steps twice: once on a Wi-Fi network, and once with the
        // active network's capabilities cleared, each after network:info has refreshed the app's
        // online flag.
        for (boolean online : new boolean[] {true, false}) {
            if (online) Harness.activeNetwork(NetworkCapabilities.TRANSPORT_WIFI);
            else shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), null);
            send("{dest:'shell',name:'network:info'}");
            assertEquals(online, app.isOnline());
            send("{dest:'shell',name:'bifocal:view:reveal'}");
            send("{dest:'shell',name:'surface:tint',tint:'none'}");
            // With the reader revealed, tint none with default immersion leaves neither the status
            // bar nor the navigation bar among the requested visible types.
            assertEquals(0, controller.getRequestedVisibleTypes() & bars);
            send("{dest:'shell',name:'bifocal:view:conceal'}");
            send("{dest:'shell',name:'surface:tint',tint:'none'}");
            // Once the reader is concealed, the same tint brings both bars back, so both bits are
            // set again.
            assertEquals(bars, controller.getRequestedVisibleTypes() & bars);
        }
    }

    @Test
    public void nightModeKeepsTheActivityAndDarkensItsWebViews() {
        // Switching to night qualifiers and feeding in the new configuration must not recreate the
        // activity; assertSame below proves the same instance survives.
        RuntimeEnvironment.setQualifiers("+night");
        main.configurationChange(app.getResources().getConfiguration());
        assertSame(activity, main.get());
        assertEquals(WebSettings.FORCE_DARK_ON, Harness.view(activity, R.id.containerClient).getSettings().getForceDark());
        assertEquals(WebSettings.FORCE_DARK_ON, Harness.view(activity, R.id.containerBifocal).getSettings().getForceDark());
    }

    @Test
    public void tintImmersiveAndOrientation() throws Exception {
        View decor = activity.getWindow().getDecorView();
        WindowInsetsController bars = activity.getWindow().getInsetsController();
        // The light top tint sets the light status bar flag, while the dark bottom tint leaves the
        // light navigation bar flag clear.
        send("{dest:'shell',name:'surface:tint',tint:'light',bottom:{tint:'dark'}}");
        assertTrue((decor.getSystemUiVisibility() & View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR) != 0);
        assertEquals(0, decor.getSystemUiVisibility() & View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);
        send("{dest:'shell',name:'surface:tint',tint:'none'}");
        // Without the reader revealed, tint none does not switch the bars to swipe-to-show.
        assertNotEquals(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE, bars.getSystemBarsBehavior());
        send("{dest:'shell',name:'bifocal:view:reveal'}");
        // Even with the reader up, an explicit immersive false keeps the bars out of swipe mode;
        // only the next tint, with immersion left out, turns it on.
        send("{dest:'shell',name:'surface:tint',tint:'none',immersive:false}");
        assertNotEquals(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE, bars.getSystemBarsBehavior());
        send("{dest:'shell',name:'surface:tint',tint:'none'}");
        assertEquals(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE, bars.getSystemBarsBehavior());
        send("{dest:'shell',name:'surface:orientation',orientation:'landscape'}");
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, activity.getRequestedOrientation());
        send("{dest:'shell',name:'surface:orientation',orientation:'portrait'}");
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT, activity.getRequestedOrientation());
        // Leaving orientation out falls back to the user's orientation setting instead of locking
        // either way.
        send("{dest:'shell',name:'surface:orientation'}");
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_USER, activity.getRequestedOrientation());
    }

    @Test
    public void platformTraitsGoToBothViews() throws Exception {
        send("{dest:'shell',name:'platform:traits',source:'client'}");
        JSONObject client = null, bifocal = null;
        // Each recorded script wraps its JSON message in parentheses, and the text between the
        // first open and the last close parenthesis is parsed. Scripts starting with client fill
        // the client message; any other traits script fills the reader one.
        for (String s : Harness.takeScripts()) {
            if (!s.contains("\"platform:traits\"")) continue;
            JSONObject m = new JSONObject(s.substring(s.indexOf('(') + 1, s.lastIndexOf(')')));
            if (s.startsWith("client")) client = m; else bifocal = m;
        }
        assertEquals("Android", client.getJSONObject("device").getString("platform"));
        assertEquals(35, client.getJSONObject("device").getInt("platformVersionInt"));
        assertTrue(client.getJSONObject("profile").has("powerMode"));
        assertTrue(client.getJSONObject("displayAreas").getJSONObject("safeArea").has("bottom"));
        assertEquals("bifocal", bifocal.getString("dest"));
        assertTrue(bifocal.getJSONObject("displayAreas").has("screenArea"));
    }

    @Test
    public void backAsksThePageThenNoopFinishes() throws Exception {
        // The page must report ready before back is handed to it. The first back only posts
        // nav:back and leaves the activity running until the page answers nav:back:noop.
        send("{dest:'shell',name:'environment:ready'}");
        activity.onBackPressed();
        Harness.settle();
        assertNotNull(last("nav:back"));
        assertFalse(activity.isFinishing());
        send("{dest:'shell',name:'nav:back:noop'}");
        assertTrue(activity.isFinishing());
    }

    @Test
    public void datePickerShowsUpdatesAndAnswers() throws Exception {
        send("{dest:'shell',name:'ui:datepicker:request',field:'dob',date:'2020-02-29'}");
        DatePickerDialog dialog = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePicker counts months from zero, so February reads as 1 here.
        assertEquals(2020, dialog.getDatePicker().getYear());
        assertEquals(1, dialog.getDatePicker().getMonth());
        assertEquals(29, dialog.getDatePicker().getDayOfMonth());
        // A second request while the dialog is open updates that same dialog rather than opening
        // another, and the answer carries the newer date and the requested field name.
        send("{dest:'shell',name:'ui:datepicker:request',field:'dob',date:'2021-03-04'}");
        assertSame(dialog, ShadowDialog.getLatestDialog());
        dialog.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
        Harness.settle();
        JSONObject response = last("ui:datepicker:response");
        assertEquals("dob", response.getString("field"));
        assertEquals("2021-03-04", response.getString("date"));
    }

    @Test
    public void oauthCallbackAndCancel() throws Exception {
        send("{dest:'shell',name:'ui:oauth:request',url:'https://login.example/a'}");
        // The login address goes out as a VIEW intent. The redirect returns through newIntent, and
        // the pause then resume lets the activity forward it as ui:oauth:callback.
        Intent tab = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, tab.getAction());
        assertEquals("https://login.example/a", tab.getDataString());
        main.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("nautilusauth://done?code=7")));
        main.pause().resume();
        Harness.settle();
        assertEquals("nautilusauth://done?code=7", last("ui:oauth:callback").getString("url"));
        // A second request followed by a resume with no redirect counts as a cancel; a further
        // resume with nothing pending posts no cancel at all.
        send("{dest:'shell',name:'ui:oauth:request',url:'https://login.example/a'}");
        main.pause().resume();
        Harness.settle();
        assertNotNull(last("ui:oauth:canceled"));
        main.pause().resume();
        Harness.settle();
        assertNull(last("ui:oauth:canceled"));
    }

    @Test
    public void authViewOpenRevealBackConceal() throws Exception {
        send("{dest:'shell',name:'auth:view:open',url:'https://id.example/in','text-title':'Log in'}");
        // Opening loads the address and title into the auth fragment but keeps it hidden until
        // auth:view:reveal.
        AuthFragment auth = (AuthFragment) activity.getSupportFragmentManager().findFragmentByTag("fragAuth");
        assertTrue(auth.isHidden());
        WebView page = activity.findViewById(R.id.google_auth_view);
        assertEquals("https://id.example/in", shadowOf(page).getLastLoadedUrl());
        assertEquals("Log in", ((TextView) activity.findViewById(R.id.auth_title)).getText().toString());
        // the bridge is for pages on the client's own host only, also when the login comes back there
        assertNull(shadowOf(page).getJavascriptInterface("BRIDGE"));
        // Builds a WebResourceRequest through a dynamic proxy: getUrl answers with a page under
        // the shell address, and every other call answers true.
        WebResourceRequest back = (WebResourceRequest) Proxy.newProxyInstance(WebResourceRequest.class.getClassLoader(),
                new Class<?>[]{WebResourceRequest.class}, (p, m, a) -> m.getName().equals("getUrl") ? Uri.parse(app.getString(R.string.shell_url) + "done") : true);
        // Not overriding means the view loads that page itself, and by then the BRIDGE interface
        // has been added for it.
        assertFalse(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, back));
        assertNotNull(shadowOf(page).getJavascriptInterface("BRIDGE"));
        send("{dest:'shell',name:'auth:view:reveal'}");
        assertFalse(auth.isHidden());
        // Revealing the login moves the client page to the background, and concealing it later
        // returns it to the foreground.
        assertNotNull(last("client:view:background"));
        // While the login page has history, back steps within it once; with no history left, back
        // instead reports authentication:cancelled.
        shadowOf(page).setCanGoBack(true);
        activity.onBackPressed();
        assertEquals(1, shadowOf(page).getGoBackInvocations());
        shadowOf(page).setCanGoBack(false);
        activity.onBackPressed();
        Harness.settle();
        assertNotNull(last("authentication:cancelled"));
        send("{dest:'shell',name:'auth:view:conceal'}");
        assertTrue(auth.isHidden());
        assertNotNull(last("client:view:foreground"));
    }

    @Test
    public void clientViewFailureShowsTroubleshooting() throws Exception {
        send("{dest:'shell',name:'client:view:failure'}");
        // The troubleshooting page arrives through loadData in Base64 form, so it is decoded
        // before its title is looked for.
        String html = new String(Base64.decode(shadowOf(Harness.view(activity, R.id.containerClient)).getLastLoadData().data, Base64.DEFAULT));
        assertTrue(html.contains(app.getString(R.string.troubleshooting_title)));
        // A reader failure is passed on to the client with its reason intact.
        send("{dest:'shell',name:'bifocal:view:failure',reason:'gone'}");
        assertEquals("gone", last("bifocal:view:failure").getString("reason"));
    }

    @Test
    public void idleTimerKeepsTheBookOnScreenForTenMinutes() throws Exception {
        // The screen stays on once a book is open in the revealed reader.
        send("{dest:'shell',name:'bifocal:view:open',url:'about:blank',format:'book'}");
        send("{dest:'shell',name:'bifocal:view:reveal'}");
        View root = activity.findViewById(R.id.rootView);
        assertTrue(root.getKeepScreenOn());
        // Worked timing: after nine minutes, a page-down key restarts the timer. Nine more
        // minutes, eighteen in all, still keep the screen on, while two more, eleven since the
        // key, switch it off. So the limit passes between nine and eleven minutes after the last
        // key.
        ShadowLooper.idleMainLooper(9, TimeUnit.MINUTES);
        activity.onKeyDown(KeyEvent.KEYCODE_PAGE_DOWN, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_PAGE_DOWN));
        ShadowLooper.idleMainLooper(9, TimeUnit.MINUTES);
        assertTrue(root.getKeepScreenOn());
        ShadowLooper.idleMainLooper(2, TimeUnit.MINUTES);
        assertFalse(root.getKeepScreenOn());
    }

    @Test
    public void geolocationAnswers() throws Exception {
        // Without a location permission, the first request answers that authorization is required
        // rather than asking for it.
        send("{dest:'shell',name:'geolocation:coordinates'}");
        assertEquals("required", last("geolocation:coordinates").getString("authorization"));
        // With authorize true the activity asks for the permission; a denied result, fed back by
        // hand, turns into the authorization denied failure.
        send("{dest:'shell',name:'geolocation:coordinates',authorize:true}");
        activity.onRequestPermissionsResult(2782, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, new int[]{PackageManager.PERMISSION_DENIED});
        Harness.settle();
        assertEquals("authorization denied", last("geolocation:coordinates").getString("failure"));
        // After the coarse permission is granted, a last-known fix is placed on the best enabled
        // coarse provider, and the next request returns that fix's latitude and longitude
        // unchanged.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        LocationManager lm = app.getSystemService(LocationManager.class);
        Criteria coarse = new Criteria();
        coarse.setAccuracy(Criteria.ACCURACY_COARSE);
        Location fix = new Location(lm.getBestProvider(coarse, true));
        fix.setLatitude(1.5);
        fix.setLongitude(2.5);
        shadowOf(lm).setLastKnownLocation(fix.getProvider(), fix);
        send("{dest:'shell',name:'geolocation:coordinates'}");
        JSONObject at = last("geolocation:coordinates");
        assertEquals(1.5, at.getDouble("latitude"), 0);
        assertEquals(2.5, at.getDouble("longitude"), 0);
    }
}
