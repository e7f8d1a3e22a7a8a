package com.brivavan.mobile.android.nautilus;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import app.web.ReaderWebViewClient;

import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowWebView;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ThreadPoolExecutor;

/**
 * Plays the web page's part for the start and the tests: hands messages to the bridge as the page's script does,
 * lets the bridge's executors, its downloads and the main looper finish, and keeps every script the app evaluates in
 * its web views.
 * Use with @Config(application = HostedApp.class, shadows = Harness.RecordingWebView.class).
 */
public final class Harness {
    private static final List<String> scripts = new ArrayList<>();

    private Harness() { }

    /** Records every script that the app evaluates in a web view, with the view it went to. */
    @Implements(WebView.class)
    public static class RecordingWebView extends ShadowWebView {
        @Implementation
        protected void evaluateJavascript(String script, ValueCallback<String> callback) {
            synchronized (scripts) { scripts.add((isBifocal(getWebViewClient()) ? "bifocal" : "client") + " <- " + script); }
            super.evaluateJavascript(script, callback);
        }

        private static boolean isBifocal(WebViewClient client) {
            try {
                return client instanceof ReaderWebViewClient && (Boolean) field(client, "bifocal");
            } catch (ReflectiveOperationException e) {
                return false;
            }
        }
    }

    /** The web view in one of the activity's containers (R.id.containerClient or R.id.containerBifocal). */
    public static WebView view(Activity activity, int container) {
        return (WebView) ((ViewGroup) activity.findViewById(container).findViewById(R.id.web_container)).getChildAt(0);
    }

    /** Gives the app's active network this transport and internet access; returns its capabilities. */
    public static NetworkCapabilities activeNetwork(int transport) {
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        shadowOf(capabilities).addTransportType(transport);
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        ConnectivityManager cm = NautilusApp.getInstance().getSystemService(ConnectivityManager.class);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), capabilities);
        return capabilities;
    }

    /** Hands one message to the bridge as the page does, then lets the app finish with it. */
    public static void send(String json) throws Exception {
        NautilusApp.getInstance().clientBridge.clientToShellAsJSON(json);
        settle();
    }

    /**
     * Lets the bridge's executors, the downloads (those that no paused role holds, with what they report when done; for
     * ten seconds at most) and the main looper run until nothing is left.
     */
    public static void settle() throws Exception {
        NautilusApp app = NautilusApp.getInstance();
        ExecutorService rosters = (ExecutorService) field(app.clientBridge, "rosterExecutor");
        Object queue = field(app.offlineStore, "queue");
        long end = System.currentTimeMillis() + 10000;
        for (int i = 0; i < 5; i++) {
            rosters.submit(() -> { }).get();
            while (downloading(queue) && System.currentTimeMillis() < end) Thread.sleep(10);
            app.clientBridge.eventExecutor.submit(() -> { }).get();
            ShadowLooper.idleMainLooper();
        }
    }

    private static boolean downloading(Object queue) throws Exception {
        synchronized (queue) {
            return ((Map<?, ?>) field(queue, "active")).size() > ((List<?>) field(queue, "held")).size()
                    || ((ThreadPoolExecutor) field(queue, "pool")).getActiveCount() > 0;
        }
    }

    private static Object field(Object owner, String name) throws ReflectiveOperationException {
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    /** The scripts sent to the web views since the last call, as "client <- ..." or "bifocal <- ...". */
    public static List<String> takeScripts() {
        synchronized (scripts) {
            List<String> taken = new ArrayList<>(scripts);
            scripts.clear();
            return taken;
        }
    }

    /** The last message named {@code name} sent to {@code view} ("client" or "bifocal") since the last take, or null. */
    public static JSONObject lastMessage(String view, String name) throws Exception {
        JSONObject found = null;
        for (String s : takeScripts()) {
            if (!s.startsWith(view + " <- ")) continue;
            String json = s.substring(s.indexOf('(') + 1, s.lastIndexOf(')'));
            JSONObject message = new JSONObject(json);
            if (name.equals(message.optString("name"))) found = message;
        }
        return found;
    }
}
